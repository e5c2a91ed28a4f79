/*
 * Keeps chat-game player stats and mute toggles in a SQL database through one shared JDBC
 * connection. init loads the driver and creates the players, wins and toggles tables, so it must
 * run before any other call. load rebuilds the in-memory stats map from the players and wins
 * tables, and save writes that map back as dialect-specific upserts inside one transaction.
 * Toggles are stored as the mere presence of a uuid row. Every query, the health check included,
 * runs through withConnection, which holds the lock and reuses or reopens the connection.
 */
package me.teldaro.chatgames.data.storage

import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.data.PlayerStats
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.UUID

/**
 * Storage for one of four JDBC-backed engines: SQLite, H2, MySQL or
 * MariaDB. The engine is a [Dialect]; schema and queries are shared across
 * engines.
 *
 * JDBC drivers are resolved by class name at runtime. The driver is loaded
 * once, in [init], and a clear error is raised when it is missing.
 *
 * A single connection is kept open and guarded by a lock. [openConnection]
 * checks the connection and replaces it when it is closed or no longer valid.
 * Engines differ in their upsert syntax (`ON DUPLICATE KEY`, `MERGE`,
 * `ON CONFLICT`), selected in the query builders below.
 */
class SqlStorage(private val plugin: ChatGamesPlugin, private val dialect: Dialect) : ChatGamesStorage {

    /** The JDBC dialects this plugin can talk to. */
    enum class Dialect(val driver: String) {
        /**
         * Each driver string is a class name that init loads with Class.forName.
         */
        SQLITE("org.sqlite.JDBC"),
        H2("org.h2.Driver"),
        MYSQL("com.mysql.cj.jdbc.Driver"),
        MARIADB("org.mariadb.jdbc.Driver");

        /** True for engines stored in a local file (SQLite, H2). */
        val isFileBased: Boolean get() = this == SQLITE || this == H2

        /**
         * For example " mariadb " resolves to MARIADB; a null value trims to null, which matches
         * no name.
         */
        companion object {
            /** Resolves a dialect by name, ignoring case and surrounding whitespace; null when none matches. */
            fun from(value: String?): Dialect? =
                entries.find { it.name.equals(value?.trim(), ignoreCase = true) }
        }
    }

    /**
     * For MySQL and MariaDB, a missing host or database under the dialect's own section falls back
     * to the storage.mysql keys, so MARIADB with only storage.mysql.host set shows that host.
     */
    override val name: String
        get() {
            val target = if (dialect.isFileBased) {
                plugin.config.getString("storage.file") ?: "stats.db"
            } else {
                val section = "storage.${dialect.name.lowercase()}"
                val host = plugin.config.getString("$section.host")
                    ?: plugin.config.getString("storage.mysql.host") ?: "localhost"
                val database = plugin.config.getString("$section.database")
                    ?: plugin.config.getString("storage.mysql.database") ?: "minecraft"
                "$host/$database"
            }
            // Produces labels such as "MYSQL (localhost/minecraft)" or "SQLITE (stats.db)".
            return "${dialect.name} ($target)"
        }

    /**
     * The prefix is pasted straight into SQL text, so anything other than letters, digits and
     * underscores is dropped, e.g. "cg-stats;" becomes "cgstats". It is re-read on every access,
     * so a config change alters the table names used.
     */
    private val prefix: String
        get() = (plugin.config.getString("storage.table-prefix") ?: "chatgames_")
            .filter { it.isLetterOrDigit() || it == '_' }
    private val playersTable: String get() = "${prefix}players"
    private val winsTable: String get() = "${prefix}wins"
    private val togglesTable: String get() = "${prefix}toggles"

    /**
     * Guards the connection field; close and every query path synchronize on it, so two threads
     * never use the single connection at once.
     */
    private val lock = Any()
    private var connection: Connection? = null

    /**
     * Creates the data folder that SQLite and H2 files live in, registers the driver, then creates
     * the three tables if they are absent.
     */
    override fun init() {
        plugin.dataFolder.mkdirs()
        // Loading with initialize=true runs the driver's static setup, which registers it with
        // DriverManager; a failure is rethrown as IllegalStateException naming the driver class.
        runCatching { Class.forName(dialect.driver, true, javaClass.classLoader) }.onFailure {
            throw IllegalStateException("JDBC driver ${dialect.driver} not available", it)
        }
        withConnection { conn ->
            conn.createStatement().use { st ->
                st.executeUpdate(
                    """
                    CREATE TABLE IF NOT EXISTS $playersTable (
                        uuid VARCHAR(36) NOT NULL,
                        name VARCHAR(32) NOT NULL,
                        PRIMARY KEY (uuid)
                    )
                    """.trimIndent()
                )
                // The composite key gives one row per player per game, which the conflict clauses
                // in winsUpsert depend on.
                st.executeUpdate(
                    """
                    CREATE TABLE IF NOT EXISTS $winsTable (
                        uuid VARCHAR(36) NOT NULL,
                        game VARCHAR(64) NOT NULL,
                        wins INT NOT NULL DEFAULT 0,
                        best_millis BIGINT NOT NULL DEFAULT 0,
                        PRIMARY KEY (uuid, game)
                    )
                    """.trimIndent()
                )
                // A row here means the player is muted; unmuting deletes the row.
                st.executeUpdate(
                    """
                    CREATE TABLE IF NOT EXISTS $togglesTable (
                        uuid VARCHAR(36) NOT NULL,
                        PRIMARY KEY (uuid)
                    )
                    """.trimIndent()
                )
            }
        }
    }

    /**
     * Errors from closing are ignored; nulling the field makes the next withConnection open a
     * fresh connection.
     */
    override fun close() {
        synchronized(lock) {
            runCatching { connection?.close() }
            connection = null
        }
    }

    /**
     * Reads players first so names are known, then folds in win rows; a win row whose player has
     * no players row gets its uuid string as its name.
     */
    override fun load(): MutableMap<UUID, PlayerStats> {
        val map = HashMap<UUID, PlayerStats>()
        withConnection { conn ->
            conn.prepareStatement("SELECT uuid, name FROM $playersTable").use { st ->
                st.executeQuery().use { rs ->
                    while (rs.next()) {
                        // Rows whose uuid text does not parse are skipped instead of failing the
                        // whole load.
                        val uuid = runCatching { UUID.fromString(rs.getString("uuid")) }.getOrNull() ?: continue
                        map[uuid] = PlayerStats(uuid, rs.getString("name") ?: uuid.toString())
                    }
                }
            }
            conn.prepareStatement("SELECT uuid, game, wins, best_millis FROM $winsTable").use { st ->
                st.executeQuery().use { rs ->
                    while (rs.next()) {
                        val uuid = runCatching { UUID.fromString(rs.getString("uuid")) }.getOrNull() ?: continue
                        val stats = map.getOrPut(uuid) { PlayerStats(uuid, uuid.toString()) }
                        val game = rs.getString("game") ?: continue
                        val wins = rs.getInt("wins")
                        stats.winsPerGame[game] = wins
                        // totalWins is not stored; it is the sum of the per-game rows, e.g. rows
                        // of 3 and 5 wins give 8.
                        stats.totalWins += wins
                        val best = rs.getLong("best_millis")
                        // A best_millis of 0 means no best time, matching the 0 that save writes
                        // when none is recorded.
                        if (best > 0) stats.bestMillis[game] = best
                    }
                }
            }
        }
        return map
    }

    /**
     * An empty collection returns before touching the connection; otherwise both batches run in
     * one transaction.
     */
    override fun save(stats: Collection<PlayerStats>) {
        if (stats.isEmpty()) return
        withConnection { conn ->
            val auto = conn.autoCommit
            conn.autoCommit = false
            try {
                conn.prepareStatement(playerUpsert()).use { st ->
                    stats.forEach { p ->
                        st.setString(1, p.uuid.toString())
                        // Truncated to 32 characters to fit the VARCHAR(32) name column.
                        st.setString(2, p.name.take(32))
                        st.addBatch()
                    }
                    st.executeBatch()
                }
                conn.prepareStatement(winsUpsert()).use { st ->
                    stats.forEach { p ->
                        p.winsPerGame.forEach { (game, wins) ->
                            st.setString(1, p.uuid.toString())
                            st.setString(2, game)
                            st.setInt(3, wins)
                            // A game with wins but no best time is written as 0, which load reads
                            // back as "no best".
                            st.setLong(4, p.bestMillis[game] ?: 0L)
                            st.addBatch()
                        }
                    }
                    st.executeBatch()
                }
                // Committing only after both batches means a failure in the wins batch also
                // discards the player batch.
                conn.commit()
            } catch (e: Exception) {
                // A rollback failure is swallowed so the original exception is the one rethrown.
                runCatching { conn.rollback() }
                throw e
            } finally {
                // Restores the previous mode so later single-statement calls commit immediately.
                conn.autoCommit = auto
            }
        }
    }

    override fun loadToggles(): MutableSet<UUID> {
        val set = HashSet<UUID>()
        withConnection { conn ->
            conn.prepareStatement("SELECT uuid FROM $togglesTable").use { st ->
                st.executeQuery().use { rs ->
                    while (rs.next()) {
                        // Malformed uuids are skipped silently.
                        runCatching { UUID.fromString(rs.getString("uuid")) }.getOrNull()?.let { set.add(it) }
                    }
                }
            }
        }
        return set
    }

    /**
     * Muting inserts without error when the row already exists and unmuting deletes it, so
     * repeating either call changes nothing.
     */
    override fun saveToggle(uuid: UUID, muted: Boolean) {
        withConnection { conn ->
            val sql = if (muted) toggleInsert() else "DELETE FROM $togglesTable WHERE uuid = ?"
            conn.prepareStatement(sql).use { st ->
                st.setString(1, uuid.toString())
                st.executeUpdate()
            }
        }
    }

    /**
     * Deletes wins before players and leaves the toggles table untouched, so mutes survive a
     * clear.
     */
    override fun clear() {
        withConnection { conn ->
            conn.createStatement().use { st ->
                st.executeUpdate("DELETE FROM $winsTable")
                st.executeUpdate("DELETE FROM $playersTable")
            }
        }
    }

    // ---- dialect-specific upserts ----

    private fun toggleInsert(): String = when (dialect) {
        // All three forms do nothing when the uuid is already present.
        Dialect.MYSQL, Dialect.MARIADB ->
            "INSERT IGNORE INTO $togglesTable (uuid) VALUES (?)"
        Dialect.H2 ->
            "MERGE INTO $togglesTable (uuid) KEY (uuid) VALUES (?)"
        Dialect.SQLITE ->
            "INSERT INTO $togglesTable (uuid) VALUES (?) ON CONFLICT(uuid) DO NOTHING"
    }

    /**
     * Every dialect binds uuid then name at indexes 1 and 2, so save and healthCheck share one
     * binding order.
     */
    private fun playerUpsert(): String = when (dialect) {
        Dialect.MYSQL, Dialect.MARIADB ->
            "INSERT INTO $playersTable (uuid, name) VALUES (?, ?) ON DUPLICATE KEY UPDATE name = VALUES(name)"
        Dialect.H2 ->
            "MERGE INTO $playersTable (uuid, name) KEY (uuid) VALUES (?, ?)"
        Dialect.SQLITE ->
            "INSERT INTO $playersTable (uuid, name) VALUES (?, ?) ON CONFLICT(uuid) DO UPDATE SET name = excluded.name"
    }

    /**
     * Overwrites wins and best_millis instead of adding to them, because the values bound are the
     * full totals held in memory.
     */
    private fun winsUpsert(): String = when (dialect) {
        Dialect.MYSQL, Dialect.MARIADB ->
            "INSERT INTO $winsTable (uuid, game, wins, best_millis) VALUES (?, ?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE wins = VALUES(wins), best_millis = VALUES(best_millis)"
        Dialect.H2 ->
            "MERGE INTO $winsTable (uuid, game, wins, best_millis) KEY (uuid, game) VALUES (?, ?, ?, ?)"
        Dialect.SQLITE ->
            "INSERT INTO $winsTable (uuid, game, wins, best_millis) VALUES (?, ?, ?, ?) " +
                "ON CONFLICT(uuid, game) DO UPDATE SET wins = excluded.wins, best_millis = excluded.best_millis"
    }

    // ---- connection management (the single shared connection) ----

    private fun <T> withConnection(block: (Connection) -> T): T = synchronized(lock) {
        // The lock is held for the whole block, including statement execution and result reading.
        block(openConnection())
    }

    /**
     * Reuses the current connection when it is open and answers isValid within 2 seconds; any
     * exception during that check counts as invalid.
     */
    private fun openConnection(): Connection {
        connection?.let { c ->
            // isValid() pings the server, so a connection dropped by the server is replaced
            if (runCatching { !c.isClosed && c.isValid(2) }.getOrDefault(false)) return c
            runCatching { c.close() }
        }
        // Clamped to 1..60 seconds, e.g. 0 becomes 1 and 120 becomes 60; this timeout is global to
        // DriverManager.
        DriverManager.setLoginTimeout(plugin.config.getInt("storage.connect-timeout-seconds", 5).coerceIn(1, 60))
        val fresh = if (dialect.isFileBased) {
            DriverManager.getConnection(fileUrl())
        } else {
            val section = "storage.${dialect.name.lowercase()}"
            val host = plugin.config.getString("$section.host") ?: "localhost"
            val port = plugin.config.getInt("$section.port", 3306)
            val db = plugin.config.getString("$section.database") ?: "minecraft"
            // Appended straight after the database name, so it must carry its own leading "?",
            // e.g. "?useSSL=false".
            val props = plugin.config.getString("$section.properties") ?: ""
            val scheme = if (dialect == Dialect.MARIADB) "mariadb" else "mysql"
            val url = "jdbc:$scheme://$host:$port/$db$props"
            try {
                DriverManager.getConnection(
                    url,
                    plugin.config.getString("$section.username") ?: "root",
                    plugin.config.getString("$section.password") ?: ""
                )
            } catch (e: SQLException) {
                // Keep the server's own reason (wrong password, disallowed host, unknown
                // database, ...) so the console says *what* to fix, not just "access denied".
                throw SQLException(
                    "Cannot reach $scheme at $host:$port/$db (check $section.* in config.yml): ${e.message}",
                    e.sqlState,
                    e.errorCode,
                    e
                )
            }
        }
        // Stored so later calls reuse this connection until it stops validating.
        connection = fresh
        return fresh
    }

    /**
     * Verifies the configured backend. Reports the connect time and server
     * version, then writes, reads back and removes a probe row to prove
     * permissions end to end.
     *
     * @return human-readable result lines.
     */
    fun healthCheck(): List<String> {
        val id = "00000000-0000-0000-0000-0000000000db"
        val out = ArrayList<String>()
        // Taken before withConnection, so the reported connect time includes waiting for the lock
        // and any validation or reconnect.
        val t0 = System.nanoTime()
        withConnection { conn ->
            out += "connected in ${millisSince(t0)} ms"
            out += "server: " + runCatching { conn.metaData.databaseProductName + " " + conn.metaData.databaseProductVersion }
                .getOrDefault("unknown")
            val t1 = System.nanoTime()
            // Probe rows go through the same upserts as save, so this also exercises the dialect's
            // conflict syntax.
            conn.prepareStatement(playerUpsert()).use { st ->
                st.setString(1, id); st.setString(2, "ChatGamesProbe"); st.executeUpdate()
            }
            conn.prepareStatement(winsUpsert()).use { st ->
                st.setString(1, id); st.setString(2, "__probe__"); st.setInt(3, 1); st.setLong(4, 1L)
                st.executeUpdate()
            }
            out += "write round-trip ${millisSince(t1)} ms"
            val t2 = System.nanoTime()
            conn.prepareStatement("SELECT wins FROM $winsTable WHERE uuid = ? AND game = ?").use { st ->
                st.setString(1, id); st.setString(2, "__probe__")
                st.executeQuery().use { rs ->
                    out += if (rs.next() && rs.getInt("wins") == 1) "read back OK in ${millisSince(t2)} ms"
                    else "read back FAILED - row not found"
                }
            }
            // Wins rows are removed before the player row, the reverse of insertion order.
            conn.prepareStatement("DELETE FROM $winsTable WHERE uuid = ?").use { st ->
                st.setString(1, id); st.executeUpdate()
            }
            conn.prepareStatement("DELETE FROM $playersTable WHERE uuid = ?").use { st ->
                st.setString(1, id); st.executeUpdate()
            }
            // Counted after the probe rows are deleted, so the probe is not included.
            conn.prepareStatement("SELECT COUNT(*) FROM $playersTable").use { st ->
                st.executeQuery().use { rs ->
                    if (rs.next()) out += "stored players: ${rs.getInt(1)}"
                }
            }
            out += "tables: $playersTable, $winsTable"
        }
        return out
    }

    /**
     * Integer division truncates, e.g. 2,700,000 ns reports 2 ms.
     */
    private fun millisSince(startNanos: Long): Long = (System.nanoTime() - startNanos) / 1_000_000

    /**
     * With the default name, SQLite uses .../stats.db while H2 gets .../stats, which H2 stores as
     * stats.mv.db; MODE=MySQL puts H2 into its MySQL compatibility mode.
     */
    private fun fileUrl(): String {
        val file = File(plugin.dataFolder, plugin.config.getString("storage.file") ?: "stats.db")
        return if (dialect == Dialect.SQLITE) {
            "jdbc:sqlite:${file.absolutePath}"
        } else {
            // strip the plugin's ".db" extension, H2 adds its own ".mv.db"
            "jdbc:h2:${file.absolutePath.removeSuffix(".db")};MODE=MySQL"
        }
    }
}
