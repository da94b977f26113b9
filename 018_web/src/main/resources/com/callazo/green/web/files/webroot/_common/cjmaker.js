/*
 * The pages' side of SimpleConverter (com.callazo.green.web.util): before a form sends a password
 * (login, change password, first-time setup) or a download link its names and values, each
 * character is written as four hexadecimal digits of its UTF-16 code, so the text passes forms
 * and URLs unchanged whatever characters it holds. The server undoes it with SimpleConverter.
 */
var CJMaker = {
    makeString: function (text) {
        var out = "";
        for (var i = 0; i < text.length; i++) {
            var hex = text.charCodeAt(i).toString(16);
            out += "0000".substring(hex.length) + hex;
        }
        return out;
    }
};
