// Shared by every page: lists the values of the page's query string, and defines the functions
// that MainActivity calls in the page, each of which shows what it receives.
function mostrar(nome, args) {
    var linha = nome + "(" + Array.prototype.map.call(args, function (a) { return JSON.stringify(a); }).join(", ") + ")";
    document.getElementById("resultado").textContent += linha + "\n";
}

function atualizar(caminhoFoto, tipo) { mostrar("atualizar", arguments); }
function verificarSelfie(resposta, tipo) { mostrar("verificarSelfie", arguments); }
function onScannerCartaoResult(bandeira, numero, vencimento, cvv) { mostrar("onScannerCartaoResult", arguments); }
function onScanResult(url) { mostrar("onScanResult", arguments); }

document.addEventListener("DOMContentLoaded", function () {
    var lista = document.getElementById("valores");
    new URLSearchParams(location.search).forEach(function (valor, chave) {
        var dt = document.createElement("dt"), dd = document.createElement("dd");
        dt.textContent = chave;
        dd.textContent = valor;
        lista.appendChild(dt);
        lista.appendChild(dd);
    });
});
