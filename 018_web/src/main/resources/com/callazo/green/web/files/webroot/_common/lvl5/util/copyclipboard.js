/* Copies the text of an error page to the clipboard. */
function copyToClipboardHandler(text) {
    if (navigator.clipboard) {
        navigator.clipboard.writeText(text);
    }
}
