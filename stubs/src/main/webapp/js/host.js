// Stand-in for the host's page script: posts a form to an action and shows the answer.
function post(form, next) {
    fetch(form.action, { method: 'POST', body: new FormData(form) })
        .then(r => r.json())
        .then(answer => {
            if (answer.status !== 'ok' || answer.data.error) {
                alert(answer.message || answer.data.error);
            } else if (next) {
                location.href = next;
            } else {
                document.getElementById('answer').textContent = JSON.stringify(answer.data, null, 1);
            }
        });
    return false;
}
