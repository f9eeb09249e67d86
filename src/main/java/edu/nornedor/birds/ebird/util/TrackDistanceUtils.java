/*
 * Estimates a track's length with repeated ground removed, converts stored track points to LatLng
 * lists, and shows a dialog about how distance is counted. getUniqueDistance measures the whole
 * path and thins the points according to their average spacing. It grows a comparison path from
 * the first three kept points and subtracts the segment before each later point that falls within
 * 30 m of that path. getLatLngs produces the ordered input it expects.
 */
package edu.nornedor.birds.ebird.util;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;

import java.util.ArrayList;
import java.util.List;

public class TrackDistanceUtils {
    public static double getUniqueDistance(List<LatLng> pathFinal) {
        // SphericalUtil.computeLength returns the geodesic length in metres; the average divides
        // it by the point count, not the segment count. An empty list gives 0/0, which is NaN, so
        // every comparison fails, the last branch keeps nothing, and 0 is returned.
        double totalMetres = SphericalUtil.computeLength(pathFinal);
        double averageMetres = totalMetres/pathFinal.size();

        ArrayList<LatLng> keptPoints = new ArrayList<>();

        //the closer the points are on average, the more of them are skipped

        if (averageMetres >= 10) {
            for (int i = 0; i < pathFinal.size(); i++) {
                keptPoints.add(pathFinal.get(i));
            }
        } else if (averageMetres >= 8 && averageMetres < 10) {
            for (int i = 0; i < pathFinal.size(); i++) {
                // Skipping index multiples keeps 4 of every 5 points; indices 0, 5 and 10 are
                // dropped.
                if ((i % 5) != 0)
                    keptPoints.add(pathFinal.get(i));
            }
        } else if (averageMetres >= 6 && averageMetres < 8) {
            for (int i = 0; i < pathFinal.size(); i++) {
                if ((i % 4) != 0)
                    keptPoints.add(pathFinal.get(i));
            }
        } else if (averageMetres >= 4 && averageMetres < 6 ) {
            for (int i = 0; i < pathFinal.size(); i++) {
                if ((i % 3) != 0)
                    keptPoints.add(pathFinal.get(i));
            }
        } else {
            for (int i = 0; i < pathFinal.size(); i++) {
                // Keeps only odd indices, so half the points remain; from 7 points, indices 1, 3
                // and 5 survive.
                if ((i % 2) != 0)
                    keptPoints.add(pathFinal.get(i));
            }
        }

        // Fewer than 3 kept points cannot seed the comparison path, so 0 is returned even when the
        // full path has length.
        if(keptPoints.size() < 3) {
            return 0;
        }

        /*
        Create a mini analytical polygon using 3 first points
        These are the starting points, as the user is not yet way far off from starting point
         */
        ArrayList<LatLng> firstminipoly = new ArrayList<>();

        firstminipoly.add(keptPoints.get(0));
        firstminipoly.add(keptPoints.get(1));
        firstminipoly.add(keptPoints.get(2));

        /*
        from the sixth point on, a point off the current path extends it with the point three
        steps back; a point on the path is marked as a repeat
         */
        ArrayList<Integer> pointsToBeRemoved = new ArrayList<>();
        // Indices 0 to 2 seed the path, and 3 and 4 are never tested. From index 5 on, a point
        // more than 30 m from the path (geodesic test) adds the point three back, so the path
        // trails the walker. A point near earlier ground is marked as a repeat instead. Example:
        // with 8 kept points, an off-path index 5 adds index 2.
        for (int i = 0; i < keptPoints.size(); i++) {
            if (i > 4) {
                if (!PolyUtil.isLocationOnPath(keptPoints.get(i), firstminipoly, true, 30)) {
                    firstminipoly.add(keptPoints.get(i-3));
                } else {
                    pointsToBeRemoved.add(i);
                }
            }
        }

        double pathReduction = 0;
        /*
        Subtract from the total distance the segment leading to each repeated point
         */
        for (Integer index : pointsToBeRemoved) {
            // Each repeat removes the straight distance to its predecessor in the thinned list,
            // which may span several original points.
            ArrayList<LatLng> pathdiff = new ArrayList<>();
            pathdiff.add(keptPoints.get(index));
            pathdiff.add(keptPoints.get(index-1));
            pathReduction += SphericalUtil.computeDistanceBetween(pathdiff.get(0), pathdiff.get(1));
        }
        // Total length minus the summed repeat segments, in the units of computeLength; with no
        // repeats the full length comes back.
        return totalMetres - pathReduction;
    }

    /**
     * Keeps the input order, which getUniqueDistance relies on for its index arithmetic.
     */
    public static ArrayList<LatLng> getLatLngs(ArrayList<LocationTrack> trackPoints) {
        ArrayList<LatLng> pathFinal = new ArrayList<LatLng>();

        for(LocationTrack track : trackPoints) {
            LatLng l = new LatLng(track.getLat(), track.getLon());
            pathFinal.add(l);
        }

        return pathFinal;
    }

    /**
     * OK only dismisses; Learn more opens an external help page through Utilities.openURL and then
     * dismisses.
     */
    public static void showTrackDistanceINfo(final Activity activity) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

        builder.setTitle(activity.getResources().getString(R.string.distance_in_ebird))
                .setMessage(activity.getResources().getString(R.string.distance_in_ebird_text))
                .setPositiveButton(activity.getResources().getString(edu.nornedor.birds.android.commons.R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(activity.getResources().getString(R.string.learn_more), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utilities.openURL("https://support.ebird.org/en/support/solutions/articles/48000950859-guide-to-ebird-protocols#anchorTraveling", activity);
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        // Sized after show so that the window's default layout does not replace the width and
        // height from the Utilities helpers.
        dialog.getWindow().setLayout(Utilities.defaultDialogWidth_90Percent(activity), Utilities.defaultDialogHeight());
    }
}
