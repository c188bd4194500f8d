// Logs in through /api/login and shows /api/getStatus.
function $(id) { return document.getElementById(id); }

function show(status) {
  var s = status.session || {};
  $('login').hidden = !!s.isLoggedIn;
  $('user').hidden = !s.isLoggedIn;
  $('name').textContent = s.user || '';
  $('status').textContent = JSON.stringify(status, null, 2);
}

function refresh() {
  fetch('/api/getStatus', {credentials: 'same-origin'}).then(function (r) { return r.json(); }).then(show);
}

$('login').addEventListener('submit', function (e) {
  e.preventDefault();
  fetch('/api/login', {method: 'POST', credentials: 'same-origin', body: new URLSearchParams(new FormData($('login')))})
    .then(function (r) {
      if (!r.ok) { return r.text().then(function (t) { throw new Error(t || r.status); }); }
      var url = new URLSearchParams(location.search).get('url');
      if (url && url.charAt(0) === '/' && url.charAt(1) !== '/') { location.href = url; }
      $('error').textContent = '';
      return r.json().then(show);
    })
    .catch(function (err) { $('error').textContent = err.message; });
});

$('logout').addEventListener('click', function () {
  fetch('/api/logout', {method: 'POST', credentials: 'same-origin'}).then(refresh);
});

refresh();
