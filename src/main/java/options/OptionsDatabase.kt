/*
 * Keeps named string values in a single SQLite table, reached through the SqlDriver. selectValue
 * reads the value for a name, setValue stores one and deleteValue drops one. Schema creates the
 * table.
 */
package options

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver

/**
 * The options database: one table of named values, in the form SQLDelight generates.
 */
class OptionsDatabase(private val driver: SqlDriver) : TransacterImpl(driver) {

    /**
     * The value column is NOT NULL, so the !! holds for every row this table can have.
     */
    fun selectValue(name: String): Query<String> = object : Query<String>(mutableListOf(), { it.getString(0)!! }) {
        override fun execute(): SqlCursor =
            driver.executeQuery(1, "SELECT value FROM options WHERE name = ?", 1) { bindString(1, name) }
    }

    fun setValue(name: String, value: String) {
        // INSERT OR REPLACE on the primary key keeps one row per name, so a second setValue for a
        // name overwrites its value.
        driver.execute(2, "INSERT OR REPLACE INTO options (name, value) VALUES (?, ?)", 2) {
            bindString(1, name)
            bindString(2, value)
        }
    }

    fun deleteValue(name: String) {
        driver.execute(3, "DELETE FROM options WHERE name = ?", 1) { bindString(1, name) }
    }

    object Schema : SqlDriver.Schema {
        override val version: Int = 1

        override fun create(driver: SqlDriver) {
            driver.execute(null, "CREATE TABLE options (name TEXT NOT NULL PRIMARY KEY, value TEXT NOT NULL)", 0)
        }

        override fun migrate(driver: SqlDriver, oldVersion: Int, newVersion: Int) {
        }
    }
}
