/*
 * Shows the settings fragment for one device, chosen by the "address" extra of the launching
 * intent, and routes button clicks from the layout to that fragment. On create it reports
 * onShowActivity(3, 1) to CallbacksSender, and on destroy onShowActivity(3, 0), so the two calls
 * come as a pair. Leaving by back or the up arrow first runs commitFragmentSettings, which asks
 * the fragment to save its preferences to the device. finishWithAddress and cancelAndFinish set
 * the result on the parent activity when this screen is embedded, otherwise on itself, and then
 * finish.
 */
package com.garrobex.serialdevicemanager;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

public class DeviceSettingsActivity extends InitDeinitActivity
{


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SdmHandler.gLogger.putt("DeviceSettingsActivity.onCreate\n");
        setContentView(R.layout.device_settings_activity_sdm);
        Intent devConnectIntent = getIntent();
        // May be null if the launcher gave no address; it is passed to the fragment unchanged.
        String myDeviceAddr = devConnectIntent.getStringExtra("address");

        setupToolbar();

        FragmentManager fm = getFragmentManager();
        SettingsFragment mf = SettingsFragment.newInstance(myDeviceAddr);
        fm.beginTransaction().replace(R.id.content, mf).commit();


        // Paired with onShowActivity(3, 0) in onDestroy; both calls use the same first argument,
        // 3.
        CallbacksSender.getInstance().onShowActivity(3, 1);
        SdmHandler.gLogger.putt("DeviceSettingsActivity.onCreate [end]\n");

    }

    /**
     * Casts whatever fragment is in R.id.content, so this method and every click handler below
     * rely on onCreate having placed a SettingsFragment there.
     */
    private void commitFragmentSettings()
    {
        FragmentManager fm = getFragmentManager();
        SettingsFragment mf = (SettingsFragment) fm.findFragmentById(R.id.content);
        mf.savePreferencesToDevice(true);

    }

    @Override
    public void onBackPressed()
    {

        // Settings are pushed before super.onBackPressed() finishes the activity, while the
        // fragment can still reach its state.
        commitFragmentSettings();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        if (item.getItemId() == android.R.id.home)
        {
            // Same save-then-finish order as the back key, so both ways out write the settings.
            commitFragmentSettings();
            finish();
            result = true;
        } else
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    void setupToolbar()
    {

        Toolbar toolbar =
                (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setCollapsible(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_sdm);
    }


    /**
     * Returns the address under DeviceListActivity.EXTRA_DEVICE_ADDRESS with RESULT_OK.
     */
    void finishWithAddress(String address)
    {

        Intent intent = new Intent();

        intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address);


        // getParent() is non-null only when this activity is embedded in another; the result then
        // has to be set on the parent to reach the caller.
        if (getParent() == null)
        {
            setResult(Activity.RESULT_OK, intent);
        } else
        {
            getParent().setResult(Activity.RESULT_OK, intent);
        }


        finish();

    }

    void cancelAndFinish()
    {
        // Same parent-or-self choice as finishWithAddress, but sends RESULT_CANCELED with no data.
        if (getParent() == null)
        {
            setResult(Activity.RESULT_CANCELED);
        } else
        {
            getParent().setResult(Activity.RESULT_CANCELED);
        }
        finish();

    }

    /**
     * Each click handler from here on has the View-taking signature, looks up the fragment and
     * calls one fragment method.
     */
    public void lockClick(View view)
    {

        FragmentManager fm = getFragmentManager();
        SettingsFragment mf = (SettingsFragment) fm.findFragmentById(R.id.content);
        mf.onLockTagSelected();
    }

    public void writeEPC(View view)
    {
        FragmentManager fm = getFragmentManager();
        SettingsFragment mf = (SettingsFragment) fm.findFragmentById(R.id.content);
        mf.onWriteEpcSelected();
    }

    public void writeUD(View view)
    {
        FragmentManager fm = getFragmentManager();
        SettingsFragment mf = (SettingsFragment) fm.findFragmentById(R.id.content);
        mf.onWriteUserDataSelected();
    }

    public void writeNDEF(View view)
    {
        FragmentManager fm = getFragmentManager();
        SettingsFragment mf = (SettingsFragment) fm.findFragmentById(R.id.content);
        mf.onWriteNdefSelected();

    }


    public void clickSetupScanner(View view)
    {
        FragmentManager fm = getFragmentManager();
        SettingsFragment mf = (SettingsFragment) fm.findFragmentById(R.id.content);
        mf.clickSetupScanner();

    }

    public void disableRtsClick(View view)
    {
        FragmentManager fm = getFragmentManager();
        SettingsFragment mf = (SettingsFragment) fm.findFragmentById(R.id.content);
        mf.setRtsOff();

    }

    public void enableRtsClick(View view)
    {
        FragmentManager fm = getFragmentManager();
        SettingsFragment mf = (SettingsFragment) fm.findFragmentById(R.id.content);
        mf.setRtsOn();
    }

    public void pulseeRtsClick(View view)
    {
        FragmentManager fm = getFragmentManager();
        SettingsFragment mf = (SettingsFragment) fm.findFragmentById(R.id.content);
        mf.sendRtsPulse();
    }


    @Override
    public void onDestroy()
    {
        SdmHandler.gLogger.putt("DeviceSettingsActivity.onDestroy\n");
        super.onDestroy();

        // Reported after super.onDestroy(), closing the pair opened in onCreate.
        CallbacksSender.getInstance().onShowActivity(3, 0);

    }
}
