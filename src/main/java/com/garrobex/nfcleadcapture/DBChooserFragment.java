/*
 * Dialog that lists roster database files by name without the .sql extension. When one is tapped,
 * it returns the full file name to the fragment that opened it. onCreateView builds two lists that
 * stay aligned by index: dbNames holds the full names used for the result, and listDBnames holds
 * the names shown. The opener must set itself as the target fragment, because the result goes
 * straight to that fragment's onActivityResult with RESULT_OK.
 */
package com.garrobex.nfcleadcapture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DBChooserFragment extends DialogFragment  implements AdapterView.OnItemClickListener
{

    ListView    lvDBnames;
    /**
     * dbNames and listDBnames share indexes, so a tapped position in the shown list picks the
     * matching full name here.
     */
    List<String> dbNames;
    List<String> listDBnames;

    /**
     * Extra key for the chosen file name, returned with its extension included.
     */
    public static final String    DB_NAME = "db_name_from_intent";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.dialog_list_fragment, null, false);
        lvDBnames = (ListView) v.findViewById(R.id.lvNames);

        dbNames = listFilesForFolder(new File(Constants.ROSTER_PATH));
        listDBnames = removeSQLExtension(dbNames);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // set text in top TextView
        super.onActivityCreated(savedInstanceState);
        TextView title = (TextView) getDialog().findViewById(R.id.dialogTitle);
        title.setText("DB Names List");
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, listDBnames);
        lvDBnames.setAdapter(adapter);
        lvDBnames.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        dismiss();
            Intent i = new Intent();
            i.putExtra(DB_NAME, dbNames.get(position));
            // The result goes to the target fragment; with no target set, getTargetFragment
            // returns null and this call throws a NullPointerException.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
    }

    private  List<String> listFilesForFolder(final File folder) {

        List<String> listFiles = new ArrayList<>();
        // Keeps only each file's name without its directory, in the order
        // RosterEngine.getRostersList() returns them.
        for(File fileEntry: RosterEngine.getRostersList()){
            listFiles.add(fileEntry.getName());

        }
        return listFiles;
    }

    //removes file extension .sql from the names
    private static List<String> removeSQLExtension(List<String> list)
    {
        ArrayList<String> workList = new ArrayList<String>(list.size());
        for(String string: list){
            workList.add(new String(string));
        }

        List names = new ArrayList<>();
        if(workList.size() > 0){
            for(String name: workList){
                // replace removes every ".sql" in the name; for example "show.sql" becomes "show".
                name = name.replace(".sql","");
                names.add(name);
            }
        }
        return names;
    }
}
