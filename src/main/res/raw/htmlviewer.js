// Included by every generated page. A click on an element with a rel attribute (or inside one)
// is handed to the app through its JavaScript bridge, window.Delo.
document.addEventListener('click', function (event) {
	for (var el = event.target; el && el.getAttribute; el = el.parentNode) {
		var rel = el.getAttribute('rel');
		if (rel) {
			event.preventDefault();
			if (window.Delo) {
				window.Delo.handleClick(rel);
			}
			return;
		}
	}
}, true);
