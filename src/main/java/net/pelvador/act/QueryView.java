/*
 * Runs raw SQL typed into a text field against the database from TomsManager.getDB() and shows the
 * formatted rows in a text view. The button listener trims the input, ignores empty text, passes
 * it to testQuery, displays the returned report and hides the keyboard. testQuery builds one
 * string with a header, the row count and then one line per row, logging each part as it goes.
 */
package net.pelvador.act;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import net.pelvador.R;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.obj.TomsActivity;

public class QueryView extends TomsActivity
{
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.query);

		// capture
		edtSql = findViewById(R.id.edtSql);

		// initial sql
		edtSql.setText("select * from toms_");
		// Puts the caret after the prefilled text so the user can finish the table name.
		edtSql.setSelection(edtSql.length());
		
		// capture
		txtResult = findViewById(R.id.txtResult);

		// query = btn action
		findViewById(R.id.btnQuery).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String query = edtSql.getText().toString().trim();
				if (query.length() > 0)
				{
					SQLiteDatabase database = TomsManager.getDB();
					String value = testQuery(query, true, database);
					txtResult.setText(value);
					((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edtSql.getWindowToken(), 0);
				}
			}
		});
	}
	
	/**
	 * Any exception from running or reading the query is appended to the report instead of thrown,
	 * so the caller always gets text to display.
	 */
	private String testQuery(String query, boolean detail, SQLiteDatabase database)
	{
		StringBuilder sbuf = new StringBuilder();
		sbuf.append("testQuery: query=[").append(query).append("]\n");
		sbuf.append("--------------------------------------------------\n");
		Cursor cursor = null;
		try
		{
			cursor = database.rawQuery(query, null);
	
			sbuf.append("=> row count=").append(cursor.getCount()).append("\n\n");
			log(sbuf.toString());
	
			int count = cursor.getColumnCount();
			StringBuilder rowBuf = new StringBuilder();
			int rowIndex = 0;
			while (cursor.moveToNext())
			{
				// The buffer is reused across rows, so it is cleared to make each logged message
				// hold only its own row.
				rowBuf.setLength(0);
				// The pre-increment numbers rows from 1, so the first row prints "(row=1)".
				rowBuf.append("  (row=").append(++rowIndex).append(") ");
				for (int i = 0; i < count; i++)
				{
					if (i > 0)
					{
						rowBuf.append(", ");
					}
					String columnName = cursor.getColumnName(i);
					// A SQL NULL column comes back as null and is appended as the text "null".
					String columnValue = cursor.getString(i);
					rowBuf.append("[").append(columnName).append("]={").append(columnValue).append("}");
				}
				rowBuf.append("\n\n");
				String rowMsg = rowBuf.toString();
				sbuf.append(rowMsg);
				log(rowMsg);
			}
		}
		catch (Exception e)
		{
			sbuf.append(e);
			log(e);
		}
		finally
		{
			// The cursor is still null if rawQuery threw, so it is only closed when it was opened.
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return sbuf.toString();
	}
	
	private void log(Throwable e)
	{
		TomsLog.log(this, e);
	}

	// delated instances
	private EditText edtSql;
	private TextView txtResult;
}
