/*
 * Shows one record as a vertical list of label and editable value rows and returns the edited
 * values to the caller as the activity result. The record comes either straight from intent extras
 * or, when a database name is supplied, from one row of the "data" table of a SQLite file. Each
 * row's text watcher writes edits back into the shared values array, and the list-picker dialog
 * and email callbacks write into the same array, which is what gets returned. On apply, an "Email"
 * field that exists but is empty triggers an email dialog before the result is sent; otherwise the
 * database is closed and the labels, values, optional notes and result variable are returned.
 */
package com.garrobex.nfcleadcapture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.nfcleadcapture.utils.SQLiteHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FormViewActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, EmailDialogFragment.OnEmailDialogSelected {

	/**
	 * Field names shown in the list; values are matched to them by index.
	 */
	private String[] m_labels = null;
	private String[] m_values = null;
	/**
	 * Per-label lists of predefined values; a label present here gets a list icon in its row.
	 */
	private HashMap<String, ArrayList<String>> m_column_values;
	/**
	 * Choices for the notes spinner; when null the notes card is hidden and no notes are returned.
	 */
	private String[] m_strColumn = null;
	private String m_strResultVar;
	private String m_strNotes;
	String m_strDB = null;  //null indicates  that no database is used

	/**
	 * Zero-based cursor position of the row to show; set from "grid_row", which defaults to -1
	 * when absent.
	 */
	int m_iCurRow = 0;
	Button btnNext = null;
	Button btnPrev = null;

	SQLiteHelper m_sqlHelper = null;
	Cursor m_cursor = null;
	Cursor m_cursorImg = null;
	EditableAdapter m_ColumnAdapter = null;
	Spinner m_spnColumn = null;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setupView();
	}

	@Override
	protected void onDestroy() {
		closeData();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.menu_form_view, menu );

		return true;
	}

	private void setupView() {
		setContentView( R.layout.item_info );

		lv = (ListView) findViewById( R.id.item_info_list );
		lv.setTranscriptMode( ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL );

		@SuppressLint( "CutPasteId" ) Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
		setSupportActionBar( toolbar );


		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setHomeAsUpIndicator( R.drawable.ic_close );

		// Intent extras are read before any adapter is built, because the adapter wraps the values
		// array as it stands then.
		Intent intent = getIntent();
		String[] straColumns = intent.getStringArrayExtra( "columns_with_values" );
		if (straColumns != null) {
			m_column_values = new HashMap<String, ArrayList<String>>();
			for (int i = 0; i < straColumns.length; i++) {
				// Each column name listed in "columns_with_values" is also the key of its own
				// string-list extra.
				m_column_values.put( straColumns[ i ], intent.getStringArrayListExtra( straColumns[ i ] ) );
			}
		}
		m_labels = intent.getStringArrayExtra( "labels" );
		m_values = intent.getStringArrayExtra( "values" );
		m_strColumn = intent.getStringArrayExtra( "column_values" );
		m_strDB = intent.getStringExtra( "grid_db" );
		m_iCurRow = intent.getIntExtra( "grid_row", -1 );

		m_strResultVar = intent.getStringExtra( "result_var" );
		lv.setFocusable( false );

		if (m_strColumn != null) {
			findViewById( R.id.card_view ).setVisibility( View.VISIBLE );
			m_spnColumn = (Spinner) findViewById( R.id.spnNotes );
			m_ColumnAdapter = new EditableAdapter( this, R.layout.edit_spinner, m_strColumn );
			m_ColumnAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
			m_spnColumn.setAdapter( m_ColumnAdapter );
			m_spnColumn.setOnItemSelectedListener( this );
		}
		else {
			findViewById( R.id.card_view ).setVisibility( View.GONE );
		}

		setTitle( "Tag info" );

		// With a database, loadData replaces the intent labels with the table's column names and
		// showRow builds the adapter from the cursor row; if the file or table can't be opened,
		// the activity closes.
		if (m_strDB != null) {
			if (loadData()) {
				showRow( m_iCurRow );
				updateButtons();
			}
			else {
				finish();
			}
		}
		else {
			ad = new FieldAdapter( this );
		}
		lv.setAdapter( ad );
	}

	private void updateButtons() {
		if (btnNext == null || btnPrev == null) {
			return;
		}
		// With 5 rows, next is disabled from row 3 onward, since 3 >= 5 - 2; previous is disabled
		// only on row 0.
		if (m_iCurRow >= (m_cursor.getCount() - 2)) {
			btnNext.setEnabled( false );
		}
		else {
			btnNext.setEnabled( true );
		}

		if (m_iCurRow == 0) {
			btnPrev.setEnabled( false );
		}
		else {
			btnPrev.setEnabled( true );
		}
	}

	private boolean loadData() {
		boolean result = true;
		// Opens the file named FOLDER_PATH/<grid_db>.sql.
		m_sqlHelper = new SQLiteHelper( Constants.FOLDER_PATH + "/" + m_strDB + ".sql", false, true );
		if (m_sqlHelper.isOpened()) {
			// Selecting "rowid _id,*" puts the row id in column 0, so the real fields start at
			// column 1.
			m_cursor = m_sqlHelper.selectCursor( "data", "rowid _id,*", null, false );
			m_cursorImg = m_sqlHelper.selectCursor( "image", "rowid _id,*", null, false );

			if (m_cursor != null) {
				String straHeaders[] = m_cursor.getColumnNames();
				// Labels skip column 0 (the _id alias): headers [_id, Name, Email] give labels
				// [Name, Email].
				m_labels = new String[ straHeaders.length - 1 ];
				for (int i = 1; i < straHeaders.length; i++) {
					m_labels[ i - 1 ] = straHeaders[ i ];
				}
			}
			else {
				result = false;
			}
		}
		else {
			result = false;
		}
		return result;

	}

	private boolean showRow( int iRow ) {
		boolean result = true;
		if (m_cursor != null) {
			MainActivity.gLogger.putt( "showRow: %d\n", iRow );
			MainActivity.gLogger.putt( "rows in db: %d\n", m_cursor.getCount() );
			if (m_cursor.moveToPosition( iRow )) {  // Cursor is 0 based
				if (m_cursorImg != null) {
					// The image cursor is kept on the same position as the data cursor.
					m_cursorImg.moveToPosition( iRow );
				}
				m_values = new String[ m_labels.length ];
				for (int i = 0; i < m_labels.length; i++) {
					// Offset by one to skip the _id column, keeping values aligned with labels.
					m_values[ i ] = m_cursor.getString( i + 1 );
				}
				// A new adapter is needed because ArrayAdapter was built over the previous values
				// array.
				ad = new FieldAdapter( this );
				lv.setAdapter( ad );
			}
			else {
				result = false;
			}
		}
		else {
			result = false;
		}
		return result;
	}

	@Override
	public void onItemSelected( AdapterView<?> parent, View v, int position, long id ) {
		if (m_spnColumn.getId() == parent.getId()) {
			// The chosen spinner entry becomes the notes text, and the adapter is told to display
			// it.
			m_strNotes = m_strColumn[ position ];
			m_ColumnAdapter.setViewValue( m_strNotes );
			m_spnColumn.refreshDrawableState();
		}
	}

	@Override
	public void onNothingSelected( AdapterView<?> parent ) {
		//do nothing
	}

	ArrayAdapter ad;
	ListView lv;
	EditText m_prevFocusEdit;

	@Override
	public void onConfigurationChanged( Configuration config ) {
		super.onConfigurationChanged( config );
	}

	public class FieldAdapter extends ArrayAdapter<String> {
		Activity context;
		int iSubstruct = 0;

		FieldAdapter( Activity context ) {
			super( context, R.layout.form_view_field, m_values );
			this.context = context;
		}

		@Override
		@SuppressLint( { "ViewHolder", "InflateParams" } )
		public View getView( final int position, View convertView, ViewGroup parent ) {
			// A new row is inflated for every call, so each row gets exactly one text watcher tied
			// to its position.
			@SuppressLint( "ViewHolder" ) View row = context.getLayoutInflater().inflate( R.layout.form_view_field, null );
			final TextView textFieldView = (TextView) row.findViewById( R.id.textField );
			final EditText editValueView = (EditText) row.findViewById( R.id.textValue );
			final ImageView imageView = (ImageView) row.findViewById( R.id.imageView1 );
			imageView.setVisibility( View.GONE );
			ImageView imageViewList = (ImageView) row.findViewById( R.id.imageViewList );
			imageViewList.setVisibility( View.GONE );

			textFieldView.setText( m_labels[ position ] );
			editValueView.setText( m_values[ position ] );
			if (m_column_values != null) {
				if (m_column_values.get( m_labels[ position ] ) != null) {
					imageViewList.setVisibility( View.VISIBLE );

					imageViewList.setOnClickListener( new View.OnClickListener() {

						@Override
						public void onClick( View v ) {
							// Remembers which value field the list dialog was opened from.
							m_prevFocusEdit = editValueView;
							// open the list of predefined values for this field
							ArrayList<String> list = m_column_values.get( m_labels[ position ] );
							String[] myArray = list.toArray( new String[ list.size() ] );
							showAlertDialogView( myArray, position );

						}
					} );
				}
			}
			editValueView.addTextChangedListener( new TextWatcher() {

				@Override
				public void afterTextChanged( Editable s ) {
					// Every edit is copied back into m_values at this row's index, which is what
					// the result intent carries.
					m_values[ position ] = s.toString();
				}

				@Override
				public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
				}

				@Override
				public void onTextChanged( CharSequence s, int start, int before, int count ) {
				}
			} );
			return( row );
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
		}
		else if (id == R.id.apply) {
			// isEmailHasValue is true when there is no "Email" label, so the dialog appears only
			// for an existing but null or empty Email field.
			if( !isEmailHasValue() ) {
				showWaitingNFCtagDialog();
			}
			else{
				finishFormViewPutDataToGrid();
			}
		}

		return super.onOptionsItemSelected( item );
	}

	private void showWaitingNFCtagDialog() {
		MainActivity.gLogger.putt( "DBCardDataFragment showWaitingNFCtagDialog\n" );
		FragmentManager fm = getSupportFragmentManager();
		EmailDialogFragment alertFragment = new EmailDialogFragment();
		alertFragment.show( fm, "abc" );
	}

    private boolean isEmailHasValue(){
		// Finds the first label exactly equal to "Email"; -1 means the form has no such field.
		int index = Arrays.asList( m_labels ).indexOf( "Email" );
		if (index < 0) {
			return true;
		}
		String value = m_values[ index ];
		return( value != null && value.length() > 0 );
	}


    @Override
	public void onEmailSelected(String email) {
		postEmailToValueArray( email );
        // Refreshes the list so the Email row shows the value entered in the dialog.
        ad.notifyDataSetChanged();
	}

	@Override
	public void onFinishFormView(String email) {
		postEmailToValueArray( email );
		// The dialog's finish path stores the email and then returns the result at once, without
		// re-checking the field.
		finishFormViewPutDataToGrid();
	}

	public void postEmailToValueArray( String email ) {
		int index = Arrays.asList( m_labels ).indexOf( "Email" );
		m_values[ index ] = email;
	}

	/** Closes both cursors and the database, each only if still open. */
	private void closeData() {
		if (m_cursor != null) {
			if (!m_cursor.isClosed()) {
				m_cursor.close();
			}
		}

		if (m_cursorImg != null) {
			if (!m_cursorImg.isClosed()) {
				m_cursorImg.close();
			}
		}

		if (m_sqlHelper != null) {
			if (m_sqlHelper.isOpened()) {
				m_sqlHelper.closeDB();
			}
		}
	}

	private void finishFormViewPutDataToGrid(){
		// The database is closed before returning, whichever branch below runs.
		closeData();

		if (m_ColumnAdapter != null) {
			// Text typed into the spinner's edit field takes precedence over the last item chosen
			// from it.
			EditText ed = (EditText) m_spnColumn.findViewById( R.id.spinnerTarget );
			if (ed != null) {
				m_strNotes = ed.getText().toString();
			}
			Intent intent = new Intent();
			intent.putExtra( "labels", m_labels );
			intent.putExtra( "values", m_values );
			intent.putExtra( "notes", m_strNotes );
			intent.putExtra( "result_var", m_strResultVar );
			setResult( RESULT_OK, intent );
			finish();
		}
		else if (m_values != null) {
			Intent intent = new Intent();
			intent.putExtra( "labels", m_labels );
			intent.putExtra( "values", m_values );
			intent.putExtra( "result_var", m_strResultVar );
			setResult( RESULT_OK, intent );
			finish();
		}
		else {
			// With no values, the activity closes without setting a result, so the caller gets the
			// default canceled result.
			finish();
		}
	}


	private void showAlertDialogView( final String[] items, final int positionInList ) {
		AlertDialog.Builder builder = new AlertDialog.Builder( FormViewActivity.this, R.style.MyDialogWithoutTitle );
		builder.setTitle( "Values" );

		// Passing -1 means no item starts checked; tapping one writes it into the field at
		// positionInList, closes the dialog and refreshes the list so the row shows it.
		builder.setSingleChoiceItems( items, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int item ) {
				MainActivity.gLogger.putt( "user selected item (%d)'%s' from dd-list\n", item, items[ item ] );

				m_values[ positionInList ] = items[ item ];
				MainActivity.gLogger.putt( "disable dialog\n" );
				dialog.cancel();
				MainActivity.gLogger.putt( "dialog canceled\n" );
				ad.notifyDataSetChanged();
				MainActivity.gLogger.putt( "data updated\n" );
			}
		} );
		// The positive button only shows a toast; the dialog itself closes on any button press.
		builder.setPositiveButton( "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int id ) {
				Toast.makeText( FormViewActivity.this, "Success", Toast.LENGTH_SHORT ).show();
			}
		} );

		AlertDialog alert = builder.create();

		alert.show();
	}




}
