/*
 * Checks that statistics and toggles survive a restart on every backend. A backend that fails
 * falls back to YAML and an unknown type falls back to SQLite. Old YAML files are imported into a
 * SQL backend once and then archived, and periodic saves run off the main thread. The two server
 * database types need a live MariaDB, and their tables are dropped first so every run begins
 * empty.
 */
package me.teldaro.chatgames

import java.io.File
import java.sql.DriverManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

/** The mysql and mariadb types use the MariaDB that .ci/run brings up. */
class StorageTest : PluginTest() {

    /**
     * Each type gets its own table prefix, so its tables in the shared database do not mix with
     * another type's.
     */
    private fun useStorage(type: String, password: String = "chatgames") = file("config.yml", """
        storage:
          type: $type
          table-prefix: test_${type}_
          $type: {host: 127.0.0.1, database: chatgames_test, username: chatgames, password: $password}
    """)

    @ParameterizedTest
    @ValueSource(strings = ["yaml", "sqlite", "h2", "mysql", "mariadb"])
    fun `stats and toggles are read back after a restart`(type: String) {
        // File backends start empty thanks to the temp folder, but server tables outlive a run and
        // so are dropped here.
        if (type == "mysql" || type == "mariadb") {
            DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/chatgames_test", "chatgames", "chatgames").use { c ->
                for (table in listOf("players", "wins", "toggles")) c.createStatement().execute("DROP TABLE IF EXISTS test_${type}_$table")
            }
        }
        useStorage(type)
        start("p1", "p2")
        win("math", "p1")
        run("p2: /chatgames toggle")
        restart("p1", "p2")
        // The log names the backend: "YAML" for yaml, otherwise the type in capitals.
        assertTrue(seen("Statistics backend: ${if (type == "yaml") "YAML" else type.uppercase()}"))
        assertEquals(1, plugin.stats.byName("p1")!!.winsPerGame["math"])
        // p2's mute, set before the restart, must still keep the announcement from it.
        assertFalse(run("chatgames start math").any { it.startsWith("[p2]") })
    }

    @Test
    fun `a backend that fails to start falls back to YAML, and an unknown type uses SQLite`() {
        // A wrong password makes the MariaDB connection fail at start.
        useStorage("mariadb", password = "wrong")
        start()
        assertTrue(seen("[SEVERE] [ChatGames] Storage backend 'MARIADB (127.0.0.1/chatgames_test)' failed to start: Cannot reach mariadb"))
        assertTrue(seen("Statistics backend: YAML (stats.yml)"))
        // "mongo" is not a known type, so it should fall back to SQLite.
        useStorage("mongo")
        restart()
        assertTrue(seen("Unknown storage.type 'mongo', using SQLite.") && seen("Statistics backend: SQLITE (stats.db)"))
    }

    @Test
    fun `a SQL backend imports stats yml and toggles yml once and archives them`() {
        // stats.yml and toggles.yml hold data in the YAML layout that a SQL backend is expected to
        // import.
        file("stats.yml", """
            players:
              ${uuid("p1")}: {name: p1, total-wins: 2, wins: {math: 2}, best-millis: {math: 1500}}
        """)
        file("toggles.yml", "muted: ['${uuid("p2")}']")
        // No storage type is set, so the default SQLite backend does the import on this first
        // start.
        start("p2")
        // Each imported file is renamed with ".imported", so the next start has nothing left to
        // import.
        assertTrue(File(data, "stats.yml.imported").exists() && File(data, "toggles.yml.imported").exists())
        assertFalse(File(data, "stats.yml").exists() || File(data, "toggles.yml").exists())
        // After the restart the values come from the SQL tables alone, since the YAML files are
        // gone.
        restart("p2")
        val stats = plugin.stats.byName("p1")!!
        assertEquals(2, stats.totalWins)
        assertEquals(1500L, stats.bestMillis["math"])
        assertFalse(plugin.toggles.receives(server.player("p2")))
    }

    @Test
    fun `stats are flushed off the main thread every save interval`() {
        // YAML storage with a one-minute save interval.
        file("config.yml", "storage: {type: yaml}\nstats: {save-interval-minutes: 1}")
        start("p1")
        win("math", "p1")
        // Right after the win, nothing has been written yet.
        assertFalse(File(data, "stats.yml").exists())
        // 1200 ticks is one minute, and ticks() waits for async work after ticking, so the
        // off-thread save has finished before the file is read.
        ticks(60 * 20)
        assertTrue(File(data, "stats.yml").readText().contains("math: 1"))
    }
}
