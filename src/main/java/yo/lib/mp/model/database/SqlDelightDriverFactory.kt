/*
 * Builds an Android SQLite driver for a given schema and database name, using the application
 * context from AndroidApp.
 */
package yo.lib.mp.model.database

import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver

import core.AndroidApp

class SqlDelightDriverFactory {

    fun createDriver(schema: SqlDriver.Schema, dbName: String): SqlDriver {
        return AndroidSqliteDriver(schema = schema, context = AndroidApp.getContext(), name = dbName)
    }
}
