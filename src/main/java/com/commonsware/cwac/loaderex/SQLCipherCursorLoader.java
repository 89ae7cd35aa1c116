/*
 * Loads a Cursor from a SQLCipher database, opened through the supplied helper with a password, by
 * running one stored raw query with its bindings. It also runs insert, update, replace, delete and
 * raw SQL writes through background tasks. The constructor opens the database once, and
 * buildCursor and every write task share that instance. Each public write method gets a task from
 * an overridable build method and calls execute with the database first and the operation's values
 * after. The matching doInBackground reads those values back by position.
 */
package com.commonsware.cwac.loaderex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Alternative for SQLiteCursorLoader based on SQLCipher and passed in SQLiteOpenHelper.
 */
public class SQLCipherCursorLoader extends AbstractCursorLoader {
	/**
	 * The opened database shared by buildCursor and every write task; it is set once in the
	 * constructor and not reassigned here.
	 */
	SQLiteDatabase db=null;
	/**
	 * The query and its placeholder values are kept unchanged and passed straight to rawQuery each
	 * time buildCursor runs.
	 */
	String rawQuery=null;
	String[] args=null;

	/**
	 * Standard constructor.
	 * 
	 * @param context context used to retrieve the application context
	 * @param db The SQLiteOpenHelper to be queried
	 * @param password the password used to open the database
	 * @param rawQuery the SQL SELECT statement to be evaluated
	 * @param args zero or more strings to fill in the query placeholders
	 */
	public SQLCipherCursorLoader(Context context, SQLiteOpenHelper db,
			String password, String rawQuery, String[] args) {
		super(context);
		// The database is opened here, on the constructing thread, rather than in buildCursor, so
		// the helper and password must already be usable when the loader is created.
		this.db = db.getWritableDatabase(password);
		this.rawQuery = rawQuery;
		this.args = args;
	}
	/**
	 * Called on a background thread to create the Cursor.
	 */
	@Override
	protected Cursor buildCursor() {
		// Runs the stored query on the shared database and returns rawQuery's cursor unchanged to
		// the base class.
		return(db.rawQuery(rawQuery, args));
	}

	/**
	 * Call super method and print the query and its arguments
	 */
	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer,
			String[] args) {
		// The dump parameter args shadows the field, so this.args is used below. For bindings
		// {"5","x"} the last line reads args=[5, x], and a null array prints args=null.
		super.dump(prefix, fd, writer, args);
		writer.print(prefix);
		writer.print("rawQuery=");
		writer.println(rawQuery);
		writer.print(prefix);
		writer.print("args=");
		writer.println(Arrays.toString(this.args));
	}

	public void insert(String table, String nullColumnHack,
			ContentValues values) {
		// The database goes first and the insert values follow in the order InsertTask casts them.
		// Reordering only one side causes a ClassCastException or puts values in the wrong
		// parameter.
		buildInsertTask(this).execute(db, table, nullColumnHack, values);
	}

	public void update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		buildUpdateTask(this).execute(db, table, values, whereClause, whereArgs);
	}

	public void replace(String table, String nullColumnHack,
			ContentValues initialValues) {
		buildReplaceTask(this).execute(db, table, nullColumnHack, initialValues);
	}

	public void delete(String table, String whereClause, String[] whereArgs) {
		buildDeleteTask(this).execute(db, table, whereClause, whereArgs);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		buildExecSQLTask(this).execute(db, sql, bindArgs);
	}

	/**
	 * These factories are protected so a subclass can supply its own task for each write while the
	 * public methods keep their argument order.
	 */
	protected ContentChangingTask buildInsertTask(SQLCipherCursorLoader cl) {
		return new InsertTask(cl);
	}

	protected ContentChangingTask buildUpdateTask(SQLCipherCursorLoader cl) {
		return new UpdateTask(cl);
	}

	protected ContentChangingTask buildReplaceTask(SQLCipherCursorLoader cl) {
		return new ReplaceTask(cl);
	}

	protected ContentChangingTask buildDeleteTask(SQLCipherCursorLoader cl) {
		return new DeleteTask(cl);
	}

	protected ContentChangingTask buildExecSQLTask(SQLCipherCursorLoader cl) {
		return new ExecSQLTask(cl);
	}

	protected static class InsertTask extends ContentChangingTask {
		InsertTask(SQLCipherCursorLoader loader) {
			super(loader);
		}

		/**
		 * Here args[0] is the database and args[1] to args[3] are the table, null column hack and
		 * values, matching insert's execute call; the returned row id is dropped.
		 */
		@Override
		protected Void doInBackground(Object... args) {
			((SQLiteDatabase) args[0]).insert((String) args[1],
					(String) args[2], (ContentValues) args[3]);
			return null;
		}
	}

	protected static class UpdateTask extends ContentChangingTask {
		UpdateTask(SQLCipherCursorLoader loader) {
			super(loader);
		}

		/**
		 * Expects five positional arguments: database, table, values, where clause and where args.
		 * The updated-row count is not returned.
		 */
		@Override
		protected Void doInBackground(Object... args) {
			((SQLiteDatabase) args[0]).update((String) args[1],
					(ContentValues) args[2], (String) args[3],
					(String[]) args[4]);
			return null;
		}
	}

	protected static class ReplaceTask extends ContentChangingTask {
		ReplaceTask(SQLCipherCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... args) {
			((SQLiteDatabase) args[0]).replace((String) args[1],
					(String) args[2], (ContentValues) args[3]);
			return null;
		}
	}

	protected static class DeleteTask extends ContentChangingTask {
		DeleteTask(SQLCipherCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... args) {
			((SQLiteDatabase) args[0]).delete((String) args[1],
					(String) args[2], (String[]) args[3]);
			return null;
		}
	}

	protected static class ExecSQLTask extends ContentChangingTask {
		ExecSQLTask(SQLCipherCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... args) {
			((SQLiteDatabase) args[0]).execSQL((String) args[1],
					(Object[]) args[2]);
			return null;
		}
	}
}
