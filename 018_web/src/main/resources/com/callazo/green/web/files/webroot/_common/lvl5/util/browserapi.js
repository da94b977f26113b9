/* What the pages ask of the browser. */
var cjBrowser = {
    isMobile: function () {
        return /Mobi|Android|iPhone|iPad/i.test(navigator.userAgent);
    }
};
