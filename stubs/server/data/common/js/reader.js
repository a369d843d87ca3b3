// Part of the stand-in platform server (stubs/server): script shared by every issue's pages (the hooks the app calls, a tiny $ for its injected media script).
window.onShow = function () {};
window.onHide = function () {};
window.setFontSize = function (n) { document.documentElement.style.fontSize = (85 + 15 * Number(n)) + '%'; };
if (!window.$) {
	window.$ = function (s) {
		var l = (s === document || s === window) ? [s] : (typeof s === 'string' ? Array.prototype.slice.call(document.querySelectorAll(s)) : [s]);
		return {
			ready: function (f) { if (document.readyState !== 'loading') f(); else document.addEventListener('DOMContentLoaded', f); return this; },
			on: function (ev, f) { ev.split(' ').forEach(function (e) { l.forEach(function (n) { n.addEventListener(e, f); }); }); return this; },
			each: function (f) { l.forEach(function (n, i) { f.call(n, i, n); }); return this; },
			text: function () { return l.length ? l[0].textContent : ''; },
			length: l.length
		};
	};
}
function zoom(path, caption) { if (navigator.SZNativeInterface) navigator.SZNativeInterface.openImageZoom(path, caption, 'Foto: Beispielbild'); }
function gallery(paths, i) {
	if (navigator.SZNativeInterface) navigator.SZNativeInterface.openGalleryImageZoom(JSON.stringify(paths.map(function (p, k) { return {path: p, caption: 'Bild ' + (k + 1), attribution: 'Foto: Beispielbild'}; })), i);
}
