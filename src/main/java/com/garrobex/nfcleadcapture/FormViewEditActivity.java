/*
 * Lets the user edit one existing grid row and hands the edited values back to the caller.
 * Headers, row values and row number arrive as intent extras; the first row value is dropped so
 * the remaining values line up with the headers. Each list row pairs a header with an editable
 * value whose text watcher writes into the shared values array. Apply returns the headers, edited
 * values and unchanged row number with RESULT_OK, while the home button closes without a result.
 */
package com.garrobex.nfcleadcapture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

public class FormViewEditActivity extends AppCompatActivity {

    private String[] m_labels = null;
    private String[] m_values = null;
    /**
     * Echoed back unchanged so the caller can tell which grid row was edited; -1 when the extra is
     * missing.
     */
    private int rowNumber = -1;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setupView();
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

        Intent intent = getIntent();
        m_labels = intent.getStringArrayExtra( "grid_headers" );
        m_values = intent.getStringArrayExtra( "grid_row_values" );
        rowNumber = intent.getIntExtra( "row_number", -1 );

        // skip the first value of the grid row
        if( (m_values != null) && (m_values.length > 1) ) {
            // Drops the leading grid value so index i of m_values matches header i:
            // ["7","Ann","a@x"] becomes ["Ann","a@x"]; a one-element array is kept as is.
            m_values = Arrays.copyOfRange( m_values, 1, m_values.length );    
        }

        lv.setFocusable( false );

        // The notes card is always hidden here, and no notes are returned.
        findViewById( R.id.card_view ).setVisibility( View.GONE );

        // The adapter wraps m_values as trimmed above, so the trim must happen before this line.
        ad = new FieldAdapter( this );
        lv.setAdapter( ad );
    }


    private ArrayAdapter ad;
    private ListView lv;

    @Override
    public void onConfigurationChanged( Configuration config ) {
        super.onConfigurationChanged( config );
    }


    public class FieldAdapter extends ArrayAdapter<String> {
        Activity context;

        FieldAdapter(Activity context) {
            // The list length comes from the values array; labels are read by the same position,
            // so there must be at least as many headers as values.
            super( context, R.layout.form_view_field, m_values );
            this.context = context;
        }


        @Override
        @SuppressLint( { "ViewHolder", "InflateParams" } )
        public View getView( final int position, View convertView, ViewGroup parent ) {
            // Rows are built fresh on each call with only the text field and value, and both icons
            // hidden.
            @SuppressLint( "ViewHolder" ) View row = context.getLayoutInflater().inflate( R.layout.form_view_field, null );

            final TextView  textFieldView = (TextView) row.findViewById( R.id.textField );
            final EditText  editValueView = (EditText) row.findViewById( R.id.textValue );
            final ImageView imageView     = (ImageView) row.findViewById( R.id.imageView1 );
            imageView.setVisibility( View.GONE );
            ImageView imageViewList = (ImageView) row.findViewById( R.id.imageViewList );
            imageViewList.setVisibility( View.GONE );

            textFieldView.setText( m_labels[ position ] );
            editValueView.setText( m_values[ position ] );

            editValueView.addTextChangedListener( new TextWatcher() {
                @Override
                public void afterTextChanged( Editable s ) {
                    // Edits go straight into m_values, so the result always holds the latest text
                    // of every field.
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

    // LIST COLUMN FEATURE NOT USED IN EDIT FORM VIEW ACTIVITY
    private void showAlertDialogView( final String[] items, final int positionInList ) {
        AlertDialog.Builder builder = new AlertDialog.Builder( FormViewEditActivity.this, R.style.MyDialogWithoutTitle );
        builder.setTitle( "Values" );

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
        });
        builder.setPositiveButton( "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int id ) {
                Toast.makeText( FormViewEditActivity.this, "Success", Toast.LENGTH_SHORT ).show();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int id = item.getItemId();

        if( id == android.R.id.home ) {
            // Closing this way sets no result, so the caller receives a canceled result and no
            // values.
            finish();
        }
        else if( id == R.id.apply ) {
            finishFormViewPutDataToGrid();
        }
        return super.onOptionsItemSelected( item );
    }

    private boolean isEmailHasValue(){
        int index = Arrays.asList( m_labels ).indexOf( "Email" );
        String value = m_values[ index ];
        return( value.length() > 0 );
    }




    private void finishFormViewPutDataToGrid(){
            Intent intent = new Intent();
            intent.putExtra( "grid_headers", m_labels );
            intent.putExtra( "grid_row_values", m_values );
            // The same extra names as the incoming intent are used, so the caller can read the
            // result the way it built the request.
            intent.putExtra( "row_number", rowNumber );

            setResult( RESULT_OK, intent );
            finish();
    }



}
