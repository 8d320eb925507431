<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Audio analysis</title><script src="/js/host.js"></script>
<script>
function call(params, then) {
    fetch('point3.do?' + new URLSearchParams(params), { method: 'POST' }).then(r => r.json()).then(answer => {
        document.getElementById('answer').textContent = JSON.stringify(answer.data || answer, null, 1);
        if (then && answer.data) then(answer.data);
    });
}
function cell(row, html) { row.insertCell().innerHTML = html; }
function esc(text) { return String(text == null ? '' : text).replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'); }
function files() {
    call({ action: 'getAixflowFiles' }, data => {
        const table = document.getElementById('files');
        table.innerHTML = '<tr><th>File</th><th>Uploaded</th><th>Size</th><th></th></tr>';
        (data.files || []).forEach(f => {
            const row = table.insertRow();
            cell(row, '<a href="point3.do?action=downloadFileAixflow&id=' + f.fileId + '&secret=' + f.secret + '">' + esc(f.filename) + '</a>');
            cell(row, esc(new Date(f.dt).toLocaleString()));
            cell(row, f.size);
            cell(row, '<button onclick="call({action: \'sendFileForAnalysis\', fileId: ' + f.fileId + '}, results)">analyse</button> '
                + '<button onclick="call({action: \'deleteFileAixflow\', fileId: ' + f.fileId + '}, files)">delete</button>');
        });
    });
}
function results() {
    call({ action: 'getAixFlowResults' }, data => {
        const table = document.getElementById('results');
        table.innerHTML = '<tr><th>File</th><th>Analysis</th><th>Status</th><th>Text</th><th>Keywords</th><th>Sentiment</th><th>Diarization</th><th></th></tr>';
        (data.results || []).forEach(r => {
            const row = table.insertRow();
            [r.filename, r.analysisId, r.status + ' ' + r.progress + '%', r.text, r.keywords, r.sentimentOverall,
                r.diarizationStatus].forEach(v => cell(row, esc(v)));
            cell(row, '<button onclick="call({action: \'checkAnalysisStatus\', analysisId: \'' + esc(r.analysisId) + '\'})">status</button>');
        });
    });
}
</script></head><body>
<h3>Audio analysis</h3>
<form method="post" action="point3.do?action=uploadFile" enctype="multipart/form-data" onsubmit="return post(this, 'point3.do')">
<input type="file" name="file"/> <button>Upload</button></form>
<p><button onclick="files()">Files</button> <button onclick="results()">Results</button>
 <button onclick="call({action: 'cleanupAixFlowResults'}, results)">Clean up results</button>
 <button onclick="call({action: 'getAixflowConfig'})">Config</button>
 <button onclick="call({action: 'sendTextForDiarization'})">Diarization</button></p>
<table id="files" border="1"></table>
<table id="results" border="1"></table>
<h4>Save a result</h4>
<form method="post" action="point3.do?action=saveAixFlowResult" onsubmit="return post(this)">
File <input name="filename"/> Analysis <input name="analysisId"/> Status <input name="status"/> Text <input name="text"/>
<button>Save</button></form>
<h4>Save a diarization result</h4>
<form method="post" action="point3.do?action=saveDiarizationResult" onsubmit="return post(this)">
Analysis <input name="analysisId"/> Status <input name="diarizationStatus"/> Result <input name="diarizationResult"/>
Raw <input name="rawResponse"/> <button>Save</button></form>
<pre id="answer"></pre>
<script>files(); results();</script>
</body></html>
