/*
 * Hosts a bottom-navigation screen of cached fragments and gates use of the BauerDeviceManager
 * service behind location and nearby-device permissions plus satisfied location settings. onCreate
 * starts and binds the service, and only when the binding connects does init build the UI,
 * register a location-provider receiver and begin the permission check. Permission answers and the
 * enable-location dialog come back through onRequestPermissionsResult and onActivityResult. On
 * success these end in checkLocationSetting and then deviceManagerInit; on refusal they end in a
 * dialog whose button removes the task. The bound service sits in the top-level
 * bauerDeviceManager, which is null until the binding connects and is cleared when the activity is
 * destroyed other than by a configuration change.
 */
package com.brimemex.lock

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.brimemex.lock.ble.device.BauerDeviceManager
import com.brimemex.lock.ui.AddLockFragment
import com.brimemex.lock.ui.GroupsFragment
import com.brimemex.lock.ui.LocksFragment
import com.brimemex.lock.ui.WebPageFragment
import com.brimemex.lock.wearable.repository.WearableHandler
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlin.system.exitProcess

/**
 * Top-level, so one value is shared by the whole process. It is set in onServiceConnected and set
 * back to null in onDestroy, which is why every use goes through ?.
 */
var bauerDeviceManager: BauerDeviceManager? = null

class MainActivity : AppCompatActivity() {

    private val TAG = "MainActivity in Handheld"

    /**
     * Holds one fragment per screen, keyed "locks", "groups", "about" or "support".
     * transitionFrame also uses each key as the fragment-manager tag, and finds a fragment's key
     * by scanning these entries.
     */
    val fragments = hashMapOf<String, Fragment>()
    /**
     * The fragment now on screen. When another tab is picked it is hidden, not removed, so each
     * screen keeps its views and state.
     */
    var active: Fragment? = null

    /**
     * Request code passed to startResolutionForResult and matched again in onActivityResult.
     */
    val REQUEST_CHECK_LOCATION: Int = 2
    var locationResultEnabled: Boolean = false

    /**
     * Counts PROVIDERS_CHANGED broadcasts and is reset to 0 on every fourth one.
     */
    private var locationStateCounter = 0
    private var locationStateReceiver: BroadcastReceiver? = null
    /**
     * Number of times requestPreciseLocation has asked; once it reaches 3, the next call finishes
     * the task.
     */
    var preciseLocationRequestCounter = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // All further setup waits for the binding, because init runs from onServiceConnected
        // rather than here.
        bindService()

        // Gives WearableHandler the application context, which lives as long as the process,
        // rather than this activity.
        WearableHandler.applicationContext = applicationContext

    }

    /**
     * Runs on every service connection, so an activity recreated after a configuration change
     * repeats the whole setup.
     */
    private fun init() {

        // The light-navigation-bar flag needs API 26 (O). It is ORed into the existing flags so
        // the other system UI flags stay set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val decorView = window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        setupNavView()

        // getLocksFragment stores the fragment in the map before transitionFrame scans it, which
        // lets the first screen be added under the "locks" tag.
        transitionFrame(getLocksFragment())

        findViewById<Button>(R.id.custom_add_button).setOnClickListener {
            val addLockFragment = AddLockFragment()
            // The action depends on the selected tab: locks opens AddLockFragment as a dialog,
            // groups shows a toast, and about or support does nothing.
            when (findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId) {
                R.id.navigation_locks -> {
                    addLockFragment.show(supportFragmentManager, addLockFragment.tag)
                }
                R.id.navigation_groups -> {
                    Toast.makeText(this, "Show add group fragment", Toast.LENGTH_SHORT).show()
                }
            }
        }


        setupLocationStateReceiver()

        // checkPermissions returns true only when nothing is missing. Otherwise it shows dialogs,
        // and onRequestPermissionsResult calls checkLocationSetting once the answers arrive.
        if (checkPermissions()) {
            checkLocationSetting()
            return
        }
    }

    /**
     * Reached only once location settings are satisfied: from the settings-check success listener,
     * or 3000 ms after the enable-location dialog returns.
     */
    private fun deviceManagerInit() {
        bauerDeviceManager?.init(this)
    }


    private fun setupNavView() {


        // Returning true marks the tapped item as selected. Any id not matched below returns false
        // and leaves the selection unchanged, although the title has already been set.
        findViewById<BottomNavigationView>(R.id.nav_view).setOnNavigationItemSelectedListener { item ->
            findViewById<TextView>(R.id.action_bar_title).text = item.title

            when (item.itemId) {
                R.id.navigation_locks -> {
                    val locksFragment = getLocksFragment()
                    transitionFrame(locksFragment)
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.navigation_groups -> {
                    val groupsFragment = getGroupsFragment()
                    transitionFrame(groupsFragment)
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.navigation_about -> {
                    // About and support both use WebPageFragment but are separate cached
                    // instances, one per page type.
                    val aboutFragment = getWebViewFragment("about")
                    transitionFrame(aboutFragment)
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.navigation_support -> {
                    val supportFragment = getWebViewFragment("support")
                    transitionFrame(supportFragment)
                    return@setOnNavigationItemSelectedListener true
                }
            }
            false
        }
    }

    /**
     * Hides the active fragment and shows or adds newFragment in one committed transaction. The
     * first time a key is used its tag is not in the manager, so the fragment is added under that
     * tag; later it is only shown. The key is found by scanning fragments, so newFragment must
     * come from one of the get*Fragment methods. Picking the fragment that is already active
     * commits nothing.
     */
    private fun transitionFrame(newFragment: Fragment) {

        val transaction = supportFragmentManager.beginTransaction()

        if (newFragment != active) {
            active?.let { transaction.hide(it) }
            for (action in fragments) {
                if (action.value == newFragment) {
                    val foundFragment = supportFragmentManager.findFragmentByTag(action.key)
                    if (foundFragment != null) transaction.show(newFragment).commit()
                    else
                        transaction.add(R.id.nav_host_fragment, newFragment, action.key).commit()
                }
            }
        }
        active = newFragment
    }

    /**
     * Returns the cached fragment, or creates and caches one, so repeated taps reuse a single
     * instance.
     */
    private fun getLocksFragment(): Fragment {
        fragments["locks"]?.let { return it }
        return LocksFragment().apply {
            fragments["locks"] = this
        }
    }

    private fun getGroupsFragment(): Fragment {
        fragments["groups"]?.let { return it }
        return GroupsFragment().apply {
            fragments["groups"] = this
        }
    }

    /**
     * type serves both as the cache key and as the page argument. For example, "support" is cached
     * under "support" and gets EXTRA_PAGE = "support".
     */
    private fun getWebViewFragment(type: String): Fragment {
        fragments[type]?.let { return it }
        return WebPageFragment().apply {
            arguments = bundleOf(WebPageFragment.EXTRA_PAGE to type)
            fragments[type] = this
        }
    }

    /**
     * Watches location providers being switched on or off. The receiver only logs; nothing else in
     * the activity reacts to it.
     */
    private fun setupLocationStateReceiver() {
        val br: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                if (intent.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
                    // A broadcast that arrives with a null context is skipped, and the counter is
                    // not touched.
                    context?.let {
                        locationStateCounter++


                        val locationManager =
                            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                        val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        val network =
                            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

                        System.out.println("LocationStateCounter: ${locationStateCounter}")


                        // Example: broadcasts one to three only log the count. The fourth resets
                        // the counter to 0 and logs "on" if either the GPS or the network provider
                        // is enabled.
                        if (locationStateCounter >= 4) {
                            locationStateCounter = 0
                            if (gps || network) {
                                System.out.println("Location has been turned on")
                            } else {
                                System.out.println("Location has been turned off")
                            }
                        }
                    }
                }
            }
        }

        val filter = IntentFilter()
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)

        // One receiver per activity, unregistered when it is destroyed
        locationStateReceiver?.let { unregisterReceiver(it) }
        locationStateReceiver = br
        registerReceiver(br, filter)
    }

    /**
     * Asks the settings client whether the device settings meet a high-accuracy request. The
     * answer arrives asynchronously through the two listeners below.
     */
    fun checkLocationSetting() {

        // Interval of 10000 ms, fastest 5000 ms. The request is only used for the settings check;
        // no location updates are requested here.
        val locationRequest = LocationRequest.create()
        locationRequest.interval = 10000
        locationRequest.fastestInterval = 5000
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        val settingsBuilder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        val settingsClient = LocationServices.getSettingsClient(this)
        val task = settingsClient.checkLocationSettings(settingsBuilder.build())

        task.addOnSuccessListener {
            System.out.println("Location is enabled")
            deviceManagerInit()
        }
        task.addOnFailureListener {
            // Only resolvable failures show the system enable-location dialog, whose outcome comes
            // back to onActivityResult under REQUEST_CHECK_LOCATION. Any other failure leads to
            // nothing further.
            if (it is ResolvableApiException) {
                try {
                    System.out.println("Showing the enable locations dialog")
                    it.startResolutionForResult(this, REQUEST_CHECK_LOCATION)
                } catch (e: IntentSender.SendIntentException) {
                }
            }
        }

        // Runs right away, without waiting for the asynchronous settings result above.
        bauerDeviceManager?.startForegroundService()

    }

    /**
     * Returns true only when fine location is granted and, on API 31 (S) and up, BLUETOOTH_SCAN
     * too. Every false path has first shown a dialog that leads to a permission request.
     */
    private fun checkPermissions(): Boolean {
        // On API 31 (S) and up the list has four entries, adding the two Bluetooth permissions;
        // below that it has only the two location permissions. The whole list is requested under
        // code 11.
        var permissionArray = arrayListOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionArray.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionArray.add(Manifest.permission.BLUETOOTH_SCAN)
        }

        // With fine location missing there are two cases. If coarse is missing too, the first-run
        // path runs: privacy dialog, then explanation, then the request for every permission. If
        // only approximate location was granted, just precise location is asked for through
        // requestPreciseLocation.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {


                val alertDialog = AlertDialog.Builder(this)
                alertDialog.setTitle("Permissions Request")
                alertDialog.setMessage("This app collects location data, and requires the ability to scan nearby devices  to enable access to Bluetooth. Without it, the app will be unable to detect or connect to your Northgate lock.")
                alertDialog.setPositiveButton("OK") { _, _ ->
                    ActivityCompat.requestPermissions(
                        this,
                        permissionArray.toTypedArray(),
                        11
                    )
                }
                alertDialog.setCancelable(false)


                val privacyPolicyDialog = AlertDialog.Builder(this)
                privacyPolicyDialog.setTitle("Privacy Policy")
                privacyPolicyDialog.setMessage(
                    Html.fromHtml(
                        "By pressing \"I Accept\", you are agreeing to our <a href='https://northgate.example/smart-lock-app-privacy-policy/'>Privacy Policy</a>",
                    )
                )
                // The permission request dialog is shown only after the privacy policy is accepted
                privacyPolicyDialog.setPositiveButton("I Accept") { _, _ ->
                    alertDialog.show()
                }
                privacyPolicyDialog.setCancelable(false)

                // The message view is looked up only after show(), since the dialog builds its
                // views then. Setting LinkMovementMethod makes the policy link in the message
                // tappable.
                val privacyPolicyAlert = privacyPolicyDialog.create()
                privacyPolicyAlert.show()
                privacyPolicyAlert.findViewById<TextView>(android.R.id.message)?.movementMethod =
                    LinkMovementMethod.getInstance()
            } else {
                requestPreciseLocation()
            }


            System.out.println("Permissions are not granted")
            return false
        } else if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_SCAN
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // BLUETOOTH_SCAN is a runtime permission only from API 31 (S), so on older versions
            // this branch counts as granted and returns true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.setTitle("Nearby Devices")
                alertDialog.setMessage("This app requires the nearby devices permission for Bluetooth features to function properly.")
                alertDialog.setPositiveButton("OK") { _, _ ->
                    ActivityCompat.requestPermissions(
                        this,
                        permissionArray.toTypedArray(),
                        11
                    )
                }
                alertDialog.setCancelable(false)
                alertDialog.show()
                return false
            } else {
                return true
            }
        } else {
            System.out.println("Permissions are already granted")
            return true
        }
    }

    /**
     * Trace: calls one to three raise the counter to 3, and the fourth call asks to finish and
     * remove the task. The fine-location check below still runs in that same call. Only
     * ACCESS_FINE_LOCATION is requested, under code 0, and nothing is shown if it is already
     * granted.
     */
    private fun requestPreciseLocation() {
        if (preciseLocationRequestCounter < 3) {
            preciseLocationRequestCounter++
        } else {
            finishAndRemoveTask()
        }
        val permissionArray = arrayListOf(
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setTitle("Precise Location")
            alertDialog.setMessage("This app requires precise location permission for Bluetooth features to function properly.")
            alertDialog.setPositiveButton("OK") { _, _ ->
                ActivityCompat.requestPermissions(
                    this,
                    permissionArray.toTypedArray(),
                    0
                )
            }
            alertDialog.setCancelable(false)
            alertDialog.show()

        }
    }

    /**
     * Code 0 comes from requestPreciseLocation and code 11 from the combined requests in
     * checkPermissions.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            0 ->
                // An interrupted request has no results and is asked again
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    checkLocationSetting()
                } else {
                    requestPreciseLocation()
                }

            // all on an empty array is true, so an interrupted code-11 request goes straight on to
            // checkLocationSetting.
            11 -> if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                checkLocationSetting()
            } else {
                // Only the fine-location and BLUETOOTH_SCAN entries are acted on. Example: fine
                // location denied leads to handleApproximatePermissionResult with a denial, and so
                // to the closing dialog.
                permissions.forEachIndexed { index, s ->
                    when (s) {
                        Manifest.permission.ACCESS_FINE_LOCATION -> {
                            handleApproximatePermissionResult(grantResults[index])
                        }
                        Manifest.permission.BLUETOOTH_SCAN -> {
                            handleBluetoothScanResult(grantResults[index])
                        }
                    }
                }
            }

        }
    }


    /**
     * Takes the ACCESS_FINE_LOCATION result from a code-11 request where some permission was
     * refused. If it was granted, requestPreciseLocation only increments its counter, since fine
     * location is already held.
     */
    private fun handleApproximatePermissionResult(res: Int) {
        when (res) {
            PackageManager.PERMISSION_GRANTED -> {
                requestPreciseLocation()
            }
            else -> {
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.setTitle("Permissions denied")
                alertDialog.setMessage("Location permissions must be granted to allow access to bluetooth")
                alertDialog.setPositiveButton("OK") { _, _ ->
                    finishAndRemoveTask()
                }
                alertDialog.setCancelable(false)
                alertDialog.show()
                System.out.println("Permissions have been DENIED")
            }
        }
    }


    /**
     * A refusal ends in a dialog whose only button removes the task; a grant does nothing here.
     */
    private fun handleBluetoothScanResult(result: Int) {
        if (result != PackageManager.PERMISSION_GRANTED) {
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setTitle("Nearby Devices")
            alertDialog.setMessage("This app requires the nearby devices permission for Bluetooth features to function properly.")
            alertDialog.setPositiveButton("OK") { _, _ ->
                finishAndRemoveTask()
            }
            alertDialog.setCancelable(false)
            alertDialog.show()
        }
    }


    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CHECK_LOCATION -> {
                System.out.println("ActivityResult: requestCode=${requestCode}, resultCode=${resultCode}, data=${data}")
                // RESULT_CANCELED means the enable-location dialog was declined. Location is
                // required, so the only way out is closing the task.
                if (resultCode == RESULT_CANCELED) {
                    val alertDialog = AlertDialog.Builder(this)
                    alertDialog.setTitle("Location not enabled")
                    alertDialog.setMessage("Location must be enabled to allow access to bluetooth")
                    alertDialog.setPositiveButton("OK") { _, _ ->
                        finishAndRemoveTask()
                    }
                    alertDialog.setCancelable(false)
                    alertDialog.show()
                } else {
                    // Waits 3000 ms after location is switched on before starting the device
                    // manager. Handler() posts to the looper of the calling thread, which is the
                    // main thread in this callback.
                    Handler().postDelayed({
                        deviceManagerInit()
                    }, 3000)
                }
            }
        }
    }

    /**
     * startService comes before the bind so the service is started and not merely bound. It
     * therefore keeps running after the bare unbind on a configuration change, until stopService
     * in the private unbindService.
     */
    private fun bindService() {

        val intent = Intent(this, BauerDeviceManager::class.java)
        startService(intent)
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, iBinder: IBinder) {
            System.out.print("ServiceConnection: connected to service.")
            // Cast the IBinder and get the BauerDeviceManager instance
            val binder: BauerDeviceManager.LMBinder = iBinder as BauerDeviceManager.LMBinder
            // The cast expects the binder returned by BauerDeviceManager to be its LMBinder.
            bauerDeviceManager = binder.getService()

            // init runs on every connection, including the rebind made by an activity recreated
            // after a configuration change.
            init()
        }

        // Only logs; bauerDeviceManager keeps referring to the instance obtained earlier.
        override fun onServiceDisconnected(arg0: ComponentName) {
            System.out.print("ServiceConnection: disconnected from service.")
        }
    }

    /**
     * Full teardown in order: dispose the manager, unbind, then stop the started service. It is
     * used only when the activity is not being recreated; the framework overload that takes a
     * ServiceConnection only unbinds.
     */
    private fun unbindService() {
        bauerDeviceManager?.dispose()


        val intent = Intent(this, BauerDeviceManager::class.java)
        unbindService(serviceConnection)
        stopService(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        System.out.println("Destroying main activity")
        locationStateReceiver?.let { unregisterReceiver(it) }
        // A configuration change recreates the activity: this one lets go of the service, which
        // keeps running with its locks for the new one.
        if (isChangingConfigurations) {
            unbindService(serviceConnection)
            return
        }
        unbindService()
        bauerDeviceManager = null
        // Otherwise the whole process is killed when the activity is destroyed, so no state
        // outlives this activity.
        exitProcess(0)
    }

    /**
     * super is not called, so back never destroys the activity and never reaches onDestroy with
     * its exitProcess.
     */
    override fun onBackPressed() {
        // If user presses back button, move task to back (background)
        moveTaskToBack(true)
    }
}
