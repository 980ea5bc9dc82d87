// Shared by the pages: an element maker, and how a verse is numbered, chosen and shown.

function el(tag, cls, text, click) {
	var e = document.createElement(tag);
	if (cls) e.className = cls;
	if (text !== undefined) e.textContent = text;
	if (click) e.onclick = click;
	return e;
}

function verseLabel(verse) {
	var parts = String(verse).split('.');
	var letter = parseInt(((parts[1] || '') + '00').substr(0, 2), 10);
	return parts[0] + (letter > 0 ? String.fromCharCode(96 + letter) : '');
}

function inRange(verse, start, end) {
	var v = parseFloat(verse);
	return start !== '' && v >= parseFloat(start) && v <= parseFloat(end === '' ? start : end);
}

/** A content row as a span: its number, then its text. */
function verseSpan(row, click) {
	var span = el('span', 'verse', ' ' + row[2], click);
	span.insertBefore(el('sup', '', verseLabel(row[1])), span.firstChild);
	return span;
}
