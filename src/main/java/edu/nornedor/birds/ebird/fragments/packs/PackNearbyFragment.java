/*
 * Walks the user from a network check to a nearby pack suggestion inside a full-screen dialog.
 * With a connection, startLocationServices either asks for location permission, whose answer
 * arrives in onRequestPermissionsResult, or goes straight to setupLocationTracker, which asks for
 * one current location fix. A fix starts downloadListOfPacks, whose callback parses the JSON pack
 * list, shows the first pack as the suggestion with its size and an install button, and lists the
 * other nearby packs. Three containers (before-location, after-location and failed-location) are
 * switched between these steps, and the install button needs the host activity to be a
 * PackWelcomeActivity.
 */
package edu.nornedor.birds.ebird.fragments.packs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.button.MaterialButton;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.HomeActivity;
import edu.nornedor.birds.ebird.activities.packs.PackWelcomeActivity;
import edu.nornedor.birds.ebird.activities.packs.PacksActivity;
import edu.nornedor.birds.ebird.adapters.PacksAdapterRecycler;
import edu.nornedor.birds.ebird.packs.PackListDownloadRequest;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.SimpleDividerItemDecoration;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.Pack;
import edu.nornedor.birds.ebirdcore.models.Pack$Table;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/*
1. Check to see if internet is available
2. If internet is not available inform the user
3. If internet is available request a location permission
4. If permission is not granted offer to try again or to install later
5. If permission is granted request current location and download nearby packs
 */

public class PackNearbyFragment extends DialogFragment {

    /**
     * PackWelcomeFragment uses this as the fragment manager tag when it shows this dialog.
     */
    public final static String TAG = "PackNearbyFragment";
    private Activity activity;
    private RecyclerView recyclerView;
    private PacksAdapterRecycler mAdapter;
    private Dialog alertDialog;
    private TextView noOtherPacks;
    private LinearLayout beforeLocation;
    private LinearLayout afterLocation;
    private TextView packString;
    private String suggestedPackName;
    private TextView packSize;
    private Pack suggestedPack;
    private MaterialButton suggestedPackInstallButton;
    private MaterialButton browsePacks;
    /**
     * Matched in onRequestPermissionsResult; results that carry any other request code are ignored
     * there.
     */
    private static final int REQUEST_CODE_LOCATION = 2;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * A new source is made on each setupLocationTracker call, and its token is passed to
     * getCurrentLocation.
     */
    private CancellationTokenSource cancellationTokenSource;
    private boolean permissionRequested = false;
    /**
     * Holds the last non-null fix, which is the location the pack list is downloaded for.
     */
    private Location aLoc;
    private TextView installLater;
    private LinearLayout failedLocation;
    private MaterialButton tryPermissionAgain;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();

        // Back presses do nothing, so the dialog is left only through its buttons, most of which
        // start another activity and finish the host.
        alertDialog = new Dialog(requireContext(), R.style.FullScreenDialogStyle) {
            @Override
            public void onBackPressed() {
                // back press is ignored
            }
        };
        alertDialog.create();

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because the view becomes the dialog's content through
        // setContentView further down.
        View view = inflater.inflate(R.layout.pack_nearby_fragment, null);

        RelativeLayout container = view.findViewById(R.id.pack_nearby_layout_container);
        EdgeToEdgeUtil.insetEdges(container, true, true);

        beforeLocation = view.findViewById(R.id.beforeLocationContainer);
        afterLocation = view.findViewById(R.id.afterLocationContainer);

        packString = view.findViewById(R.id.packNameString);
        packSize = view.findViewById(R.id.packSizeString);

        suggestedPackInstallButton = view.findViewById(R.id.suggestedPackInstallButton);

        // Browse all logs an event, opens PacksActivity with the FROM_PACK_WELCOME extra, and
        // finishes the host activity.
        browsePacks = view.findViewById(R.id.browseAllPacksButton);
        browsePacks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logEvent("Packs_Browse_All_Clicked", new Bundle());
                Intent intent = new Intent(activity, PacksActivity.class);
                intent.putExtra("FROM_PACK_WELCOME", true);
                activity.startActivity(intent);
                activity.finish();
            }
        });

        installLater = view.findViewById(R.id.fail_permission_install_later_button);
        failedLocation = view.findViewById(R.id.fail_permission_location_container);

        // The failure views stay hidden until a permission denial or a failed fix shows them.
        installLater.setVisibility(View.GONE);
        failedLocation.setVisibility(View.GONE);

        installLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Install later skips packs: it opens HomeActivity and finishes the host activity.
                Intent intent = new Intent(activity, HomeActivity.class);
                startActivity(intent);
                activity.finish();
            }
        });

        tryPermissionAgain = view.findViewById(R.id.try_loc_permission_again);
        // Try again reruns the whole permission check, so a still-missing permission leads to a
        // new permission request.
        tryPermissionAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLocationServices();
            }
        });

        noOtherPacks = view.findViewById(R.id.noNearbyPacks);

        recyclerView = view.findViewById(R.id.otherNearbyPackRecycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        //first check to see if the user has network access
        if (!Utilities.isNetworkConnectionAvailable(activity)) {
            // Without a connection only an alert is shown; no permission is requested and no
            // location is looked up.
            MaterialDialogUtils.materialAlert(activity, R.string.online_packs_unavailable);
        } else {
            //next check to see if the user has location permission
            startLocationServices();
        }

        alertDialog.setContentView(view);
        alertDialog.show();

        return alertDialog;
    }

    /**
     * Either fine or coarse permission is enough to go on. When neither is held, both are
     * requested and the flow resumes in onRequestPermissionsResult instead of here.
     */
    private void startLocationServices() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request permissions
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);
            return;
        }

        setupLocationTracker();
    }

    private void setupLocationTracker() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        cancellationTokenSource = new CancellationTokenSource();

        // The location call below needs one of the two permissions, so without either this returns
        // quietly and shows nothing.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // A single fresh fix is requested rather than ongoing updates, so a null or failed fix
        // shows the try again and install later options.
        fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.getToken())
                .addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // A successful task can still return a null location when no fix is
                        // available, and that case is shown the same way as a failure.
                        if (location != null) {
                            aLoc = location;
                            // A fix that arrives after the fragment is detached is stored, but no
                            // view changes and no download starts.
                            if (isAdded()) {
                                installLater.setVisibility(View.GONE);
                                failedLocation.setVisibility(View.GONE);
                                beforeLocation.setVisibility(View.VISIBLE);
                                downloadListOfPacks(aLoc);
                            }
                        }else{
                            Log.d("No current location could be found");
                            showLocationFailed();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("Failed to find current location");
                        showLocationFailed();
                    }
                });
    }

    /**
     * Swaps the progress container for the try again and install later options; the browse button
     * keeps its current visibility.
     */
    private void showLocationFailed() {
        beforeLocation.setVisibility(View.GONE);
        installLater.setVisibility(View.VISIBLE);
        failedLocation.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code falls through with no change on screen.
        if (requestCode == REQUEST_CODE_LOCATION) {
            boolean permissionResponse = false;

            // A single grant is enough. For example, results [DENIED, GRANTED] (fine refused,
            // coarse allowed) give true. An empty results array gives false and is handled as a
            // denial.
            for (int gR : grantResults) {
                if (gR == PackageManager.PERMISSION_GRANTED) {
                    permissionResponse = true;
                    permissionRequested = true;
                }
            }

            if (permissionResponse) {
                beforeLocation.setVisibility(View.VISIBLE);
                // The grant is known here, so the fix is requested directly without going back
                // through startLocationServices.
                setupLocationTracker();
                browsePacks.setVisibility(View.VISIBLE);

                installLater.setVisibility(View.GONE);
                failedLocation.setVisibility(View.GONE);

            } else {
                //if they don't allow location permissions
                //we don't download packs from gps location - the install later button goes to HomeActivity
                browsePacks.setVisibility(View.GONE);
                beforeLocation.setVisibility(View.GONE);

                installLater.setVisibility(View.VISIBLE);
                failedLocation.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Shows a progress dialog, then asks PackListDownloadRequest for the packs near the given
     * location and handles the string reply in the callbacks below.
     */
    private void downloadListOfPacks(Location location) {
        final ProgressDialog progressDialog = DialogUtils.showIndeterminateProgressDialog(activity,
                getString(R.string.available_packs),
                getString(R.string.downloading_packs));

        // Keyed by pack name in response order, which the adapter receives. A repeated name keeps
        // its first position but holds the later pack.
        Map<String, Pack> allPacks = new LinkedHashMap<>();

        DecimalFormat decf = new DecimalFormat("###.#");
        final ObjectMapper mapper = new ObjectMapper();
        // JSON dates are parsed as "yyyy-MM-dd HH:mm", and unknown properties are skipped so extra
        // fields in the reply do not fail the mapping.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        mapper.setDateFormat(dateFormat);

        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        PackListDownloadRequest downloadRequest = new PackListDownloadRequest(activity, location);
        downloadRequest.grabJsonObjectData(new PackListDownloadRequest.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                // The containers switch before parsing, so the after-location view is shown even
                // when parsing fails.
                beforeLocation.setVisibility(View.GONE);
                afterLocation.setVisibility(View.VISIBLE);

                suggestedPackName = "";

                try {
                    JSONArray packList = null;
                    // An empty body leaves packList null; the loop then throws, the catch logs the
                    // error, and no packs are read.
                    if (result.length() > 0) {
                        packList = new JSONArray(result);
                    }
                    for (int i = 0; i < packList.length(); i++) {
                        // Each array element is turned back into a JSON string and mapped to a
                        // Pack by Jackson.
                        String objString = packList.get(i).toString();
                        Pack pack = mapper.readValue(objString, Pack.class);

                        // The first element becomes the suggestion whether or not it is marked
                        // nearby.
                        if (i == 0) {
                            suggestedPackName = pack.packName;
                            suggestedPack = pack;
                        }

                        // Only nearby packs go into the list. Each one gets installed = 1 and a
                        // 1-based nearbyOrder from its position, so the third element gets 3.
                        if (pack.nearby) {
                            pack.installed = 1;
                            pack.nearbyOrder = i + 1;

                            allPacks.put(pack.packName, pack);
                        }
                    }
                } catch (Exception e) {
                    // A failure stops the loop, and the packs read before it are kept.
                    Log.d(e.toString());
                }

                // The progress dialog is dismissed only while the host is not finishing.
                if (!activity.isFinishing()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                // With no suggestion, the install button and the list are hidden, the no-packs
                // text is shown, and the pack name and size text are left unset.
                if (suggestedPack == null) {
                    suggestedPackInstallButton.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    noOtherPacks.setVisibility(View.VISIBLE);
                    return;
                }

                packString.setText(suggestedPack.packName);

                // pack size in kilobytes
                double sizeKb = suggestedPack.packSizeBytes.intValue() / 1024.0;
                String formattedFileSize;
                // For example, 1,572,864 bytes gives 1536 KB, which is at least 1024, so it is
                // shown as 1.5 MB; the "###.#" pattern keeps at most one decimal place.
                if (sizeKb >= 1024) {
                    double mB = sizeKb / 1024.0;
                    String roundMB = decf.format(mB);
                    // The number is joined into the format string, so only the uppercased unit
                    // fills %s.
                    formattedFileSize = String.format(roundMB + " %s", activity.getString(R.string.megabytes_abbrev).toUpperCase());
                } else {
                    // Kilobytes are truncated, not rounded: 1,500 bytes is 1.46 KB and shows as 1.
                    int roundKB = (int) (sizeKb);
                    formattedFileSize = String.format(roundKB + " %s", activity.getString(R.string.kilobyte_abbrev).toUpperCase());
                }
                packSize.setText(formattedFileSize);

                // Reads every locally stored Pack row, sorted by name, and keeps just the names
                // for the check made when the button is clicked.
                List<Pack> installedPacks = getInstalledPacks();
                List<String> installedPackNames = new ArrayList<>();

                if (!installedPacks.isEmpty()) {
                    for (Pack p : installedPacks) {
                        installedPackNames.add(p.packName);
                    }
                }

                suggestedPackInstallButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The installed check is by name. A match closes the dialog through the
                        // host as already installed; otherwise the host downloads the suggested
                        // pack from its url.
                        if (installedPackNames.contains(suggestedPackName)) {
                            ((PackWelcomeActivity) PackNearbyFragment.this.activity).closeDialogAsPackAlreadyInstalled(suggestedPack);
                        } else {
                            Utils.logEvent("Packs_Suggested_Downloaded", new Bundle());
                            ((PackWelcomeActivity) PackNearbyFragment.this.activity).downloadSinglePack(suggestedPack.url, suggestedPack);
                        }
                    }
                });

                // Any entry left after removing the suggestion is listed; if the suggested pack
                // was not marked nearby, the list keeps every nearby pack.
                //need to remove nearest (suggested) pack by its packName
                allPacks.remove(suggestedPackName);
                // The map, without the suggestion, becomes the list's data; an empty map shows the
                // no-packs text instead.
                if (!allPacks.isEmpty()) {

                    mAdapter = new PacksAdapterRecycler(activity, allPacks);
                    recyclerView.setAdapter(mAdapter);
                    recyclerView.addItemDecoration(new SimpleDividerItemDecoration(activity));
                    recyclerView.setVisibility(View.VISIBLE);
                    noOtherPacks.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    noOtherPacks.setVisibility(View.VISIBLE);

                }

            }

            @Override
            public void onError(VolleyError error) {
                //on volley error!
                progressDialog.dismiss();
                // Logs the HTTP status when the server answered, or else the error text. Apart
                // from the progress dialog closing, nothing on screen changes.
                Log.d("Pack download error: " + (error.networkResponse != null
                        ? String.valueOf(error.networkResponse.statusCode) : error.toString()));
            }
        });
    }

    /**
     * Returns every Pack row in the local database, ordered ascending by packName.
     */
    private List<Pack> getInstalledPacks() {
        return SQLite.select().from(Pack.class).orderBy(Pack$Table.packName, true).queryList();
    }
}
