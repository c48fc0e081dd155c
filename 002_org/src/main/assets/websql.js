// Browsing history and the collection (saved sites) of the TV browser, kept in a Web SQL database,
// or in local storage where the engine has no Web SQL.
var WebSql = (function () {
    var db = window.openDatabase ? openDatabase('my_app', '1.0', 'history and collection', 1024 * 1024) : null;
    if (db) {
        db.transaction(function (tx) {
            tx.executeSql('CREATE TABLE IF NOT EXISTS history (title TEXT, url TEXT, time INTEGER)');
            tx.executeSql('CREATE TABLE IF NOT EXISTS collection (title TEXT, url TEXT UNIQUE, time INTEGER)');
        });
    }

    // The table name is one of the two above; values go in as parameters.
    function insert(table, title, url) {
        title = String(title == null ? '' : title).trim();
        url = String(url == null ? '' : url).trim();
        if (!url) return;
        if (db) {
            db.transaction(function (tx) {
                tx.executeSql('INSERT OR REPLACE INTO ' + table + ' (title, url, time) VALUES (?, ?, ?)',
                        [title, url, Date.now()]);
            });
        } else {
            var list = JSON.parse(localStorage.getItem(table) || '[]');
            list.push({ title: title, url: url, time: Date.now() });
            localStorage.setItem(table, JSON.stringify(list));
        }
    }

    return { insert: insert };
})();

// A page was visited (BrowserNavigationDelegate).
window.insertIntoWebHistory = function (title, url) {
    WebSql.insert('history', title, url);
};

// The user collected the current site (menu's collect button, or the phone through
// collectCurrentWebSite_java).
window.insertIntoWebCollection = function (title, url) {
    WebSql.insert('collection', title, url);
};
