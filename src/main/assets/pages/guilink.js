// GuiLink: what the app calls in the pages. Links call the app back through JAVABRIDGE.
var GuiLink = {
    // The service text is a list of entries, each behind a character that gives its length
    serviceFound: function (host, port, serviceText, ip) {
        var list = document.getElementById('mixers');
        if (!list) return;
        var entries = [];
        for (var i = 0; i < serviceText.length; i += 1 + serviceText.charCodeAt(i))
            entries.push(serviceText.substr(i + 1, serviceText.charCodeAt(i)));
        var item = document.getElementById('mixer:' + host) || list.appendChild(document.createElement('li'));
        item.id = 'mixer:' + host;
        item.textContent = host + ' ' + ip + ':' + port + ' ' + entries.join(' ');
    },
    serviceLost: function (host) {
        var item = document.getElementById('mixer:' + host);
        if (item) item.parentNode.removeChild(item);
    },
    // A page shown again from the cache: the app sends the mixers anew
    pageLoaded: function () {
        var list = document.getElementById('mixers');
        if (list) list.innerHTML = '';
    },
    // The template's way of browsing: the page's body replaces the template's
    loadUrl: function (url) {
        JAVABRIDGE.pageStarted(url);
        var request = new XMLHttpRequest();
        request.onload = function () {
            document.body.innerHTML = new DOMParser().parseFromString(request.responseText, 'text/html').body.innerHTML;
            JAVABRIDGE.pageFinished(url);
        };
        request.open('GET', url);
        request.send();
    },
    browse: function (page) {
        JAVABRIDGE.jsCallback('browse:' + page);
    }
};
