/*
 * Binds a list of Pack rows into a RecyclerView, where rows whose packSizeBytes is null act as
 * section headers. All other rows show the pack's size and install state, plus install, update or
 * delete actions that forward to the hosting PacksActivity or PackWelcomeActivity. The constructor
 * takes three separate snapshots of the map's values. packs is what is displayed and is replaced
 * or mutated by the show, sort and filter methods, packsCopy is the source the show methods
 * restart from, and arraylist is the source filterData reads. The highlight and swipeOpenBoolean
 * flags are shared by all rows rather than kept per row, and binding reads them.
 */
package edu.nornedor.birds.ebird.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.packs.PackWelcomeActivity;
import edu.nornedor.birds.ebird.activities.packs.PacksActivity;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.comparators.PackComparator;
import edu.nornedor.birds.ebirdcore.comparators.PackSuggestedComparator;
import edu.nornedor.birds.ebirdcore.models.Pack;
import edu.nornedor.birds.ebirdcore.models.Pack$Table;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mobile.sarproj.com.layout.SwipeLayout;

/**
 * RecyclerView adapter that shows the information of the packs.
 */
public class PacksAdapterRecycler extends RecyclerView.Adapter<PacksAdapterRecycler.MyViewHolder> {

  private boolean networkAvailable;
  private List<Pack> packs;
  private List<Pack> arraylist;
  private List<Pack> packsCopy;
  private Activity activity;
  /**
   * When true, the row at position 0 is bolded and shows the best-suggestion label; showSuggested
   * sets it, and the other show methods and filterData clear it.
   */
  private boolean highlight = false;
  /**
   * True while a row's swipe actions are open in direction 1; one flag serves every row, so
   * opening another row first resets it through closeSwiper.
   */
  private boolean swipeOpenBoolean;
  /**
   * Formats megabyte sizes to at most one decimal and drops a trailing zero: 12.34 becomes "12.3"
   * and 3.0 becomes "3".
   */
  private DecimalFormat df = new DecimalFormat("###.#");

  /**
   * constructor.
   *
   * @param activity activity ref
   * @param packsHash  packs to show
   */
  public PacksAdapterRecycler(Activity activity, Map<String,Pack> packsHash) {
    this.activity = activity;
    // Order follows the map's value iteration order until a sort runs. The three lists are
    // separate ArrayLists holding the same Pack objects, so a change to a Pack, such as installed
    // = 0 on delete, is seen through all of them.
    packs = new ArrayList<>(packsHash.values());
    arraylist = new ArrayList<>();
    arraylist.addAll(packs);
    packsCopy = new ArrayList<>();
    packsCopy.addAll(packs);
  }

  @Override
  public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.pack_details_row, parent, false);

    return new MyViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(MyViewHolder holder, int position) {


    // Every listener set below captures this Pack, so each action works on the object bound at
    // bind time.
    final Pack aPack = packs.get(holder.getAdapterPosition());
    String fullPackName = aPack.packName;

    // section headers have no pack size
    if (aPack.packSizeBytes != null) {



      if (highlight && position == 0) {
        holder.bestSuggestionTextView.setVisibility(View.VISIBLE);
        holder.packName.setTypeface(null, Typeface.BOLD);
      } else {
        holder.bestSuggestionTextView.setVisibility(View.GONE);
        holder.packName.setTypeface(null, Typeface.NORMAL);
      }

      holder.rowContainer.setBackgroundColor(activity.getResources().getColor(R.color.white));
      holder.packName.setText(fullPackName);

      // Sizes use decimal units: the byte count is truncated to an int and divided by 1000. For
      // 2,500,000 bytes this gives 2500 KB, which takes the megabyte branch and prints "2.5 MB";
      // 999,999 bytes gives 999.999 KB and prints "999 KB" because the cast truncates.
      double packSizeKB = aPack.packSizeBytes.intValue()/1000.0;

      String packSizeStr ;

      if (packSizeKB >= 1000.0) {
        // The formatted number is concatenated into the format string, so only the upper-cased
        // unit goes through %s.
        packSizeStr = String.format(df.format(packSizeKB/1000.0) + " %s",
            activity.getString(R.string.megabytes_abbrev).toUpperCase());
      } else {
        packSizeStr = String.format((int)packSizeKB + " %s",
            activity.getString(R.string.kilobyte_abbrev).toUpperCase());
      }

      holder.packSize.setText(packSizeStr);

      holder.installedText.setVisibility(View.VISIBLE);

      // Status 2 is treated as installed; any other value falls to the else branch and shows the
      // install button instead.
      if (aPack.installed == 2) {

        holder.packSize.setVisibility(View.VISIBLE);
        holder.installButton.setVisibility(View.GONE);
        holder.installedText.setVisibility(View.VISIBLE);

        // there is an update
        if (aPack.updateAvailable) {

          // In the update state the status label becomes a filled green, padded button that asks
          // PacksActivity to update this pack; under any other host the click does nothing.
          holder.blueEllipse.setVisibility(View.VISIBLE);

          holder.installedText.setText((activity.getString(R.string.update)));
          holder.installedText.setTextAppearance(R.style.TextAppearance_Lichen_LabelMedium);
          holder.installedText.setTextColor(activity.getResources().getColor(R.color.white));
          holder.installedText.setBackground(
              activity.getResources().getDrawable(R.drawable.border_8rad_green_filled, null));

          holder.installedText.setPadding(
              activity.getResources().getDimensionPixelOffset(R.dimen.space_md),
              activity.getResources().getDimensionPixelOffset(R.dimen.space_md),
              activity.getResources().getDimensionPixelOffset(R.dimen.space_md),
              activity.getResources().getDimensionPixelOffset(R.dimen.space_md));

          holder.installedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

              if (activity instanceof PacksActivity) {
                ((PacksActivity)activity).updatePack(aPack);
              }
            }
          });

        } else {

          // Each style property set in the update branch is reset here, because recycled holders
          // can still carry a previous row's update styling and click listener.
          holder.installedText.setText((activity.getString(R.string.installed)));
          holder.installedText.setBackground(null);
          holder.installedText.setPadding(0, 0, 0, 0);
          holder.installedText.setTextAppearance(R.style.TextAppearance_Lichen_BodySmall);
          holder.installedText.setTextColor(
              activity.getResources().getColor(R.color.base_color_text_weak));

          holder.blueEllipse.setVisibility(View.GONE);
          holder.installedText.setOnClickListener(null);
        }

        //close an open swipe cell when the row is clicked
        holder.rowContainer.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // A row click only closes an open swipe; it never starts an install or delete.
            if (swipeOpenBoolean) {

              closeSwiper();
            }
          }
        });

        //allow user to delete pack by long clicking on the row
        holder.rowContainer.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {

            // A long press offers the same delete confirmation as the delete button, but this
            // dialog can be dismissed by back or an outside touch, and its cancel does not reset
            // the swipe flag.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.AlertDialog_Rounded);

            builder.setTitle(R.string.delete_pack)
                .setMessage(R.string.delete_pack_option_text)
                .setPositiveButton(R.string.continue_string,
                    new DialogInterface.OnClickListener() {
                      // Sets installed to 0 on the shared Pack before handing it to
                      // PacksActivity.deletePack; under any other host only the status changes.
                      public void onClick(DialogInterface dialog, int id) {

                        //mark pack as deleted
                        aPack.installed = 0;

                        if (activity instanceof PacksActivity) {
                          ((PacksActivity) activity).deletePack(aPack);
                        }
                      }
                    }
                )
                .setNegativeButton(R.string.cancel, null);

            AlertDialog dialog = builder.create();
            dialog.show();

            // Returns false, so the long press is reported as not consumed.
            return false;
          }
        });
        holder.deleteButton.setVisibility(View.VISIBLE);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.AlertDialog_Rounded);

            builder.setTitle(R.string.delete_pack)
                .setMessage(R.string.delete_pack_option_text)
                .setPositiveButton(R.string.continue_string,
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {

                        //mark pack as deleted
                        aPack.installed = 0;

                        if (activity instanceof PacksActivity) {
                          ((PacksActivity) activity).deletePack(aPack);
                        }
                      }
                    }
                ).setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        closeSwiper();
                      }
                    }
              );

              AlertDialog dialog = builder.create();
              // The dialog cannot be dismissed by back or an outside touch, so it closes through
              // one of its two buttons, and cancel resets the swipe state.
              dialog.setCancelable(false);
              dialog.setCanceledOnTouchOutside(false);
              dialog.show();
          }
        });

        //enable swipe
        holder.swipeLayout.setEnabledSwipe(true);

        holder.swipeLayout.setOnActionsListener(new SwipeLayout.SwipeActionsListener() {
          @Override
          public void onOpen(int direction, boolean isContinuous) {

            // Opening any row first resets the shared flag and rebinds all rows, then marks the
            // swipe open only for direction 1; other directions leave the flag false.
            if (swipeOpenBoolean) {
              closeSwiper();
            }

            if (direction == 1) {

              //mark the swipe cell as open
              swipeOpenBoolean = true;
            }
          }

          @Override
          public void onClose() {
            swipeOpenBoolean = false;
          }
        });

      } else {

        // Not-installed rows hide the delete button, update dot and status label and drop the
        // long-press delete, since a recycled holder may still carry them from an installed row.
        holder.packSize.setVisibility(View.VISIBLE);
        holder.deleteButton.setVisibility(View.GONE);
        holder.blueEllipse.setVisibility(View.GONE);
        holder.installButton.setVisibility(View.VISIBLE);
        holder.installedText.setVisibility(View.GONE);

        holder.rowContainer.setOnLongClickListener(null);

        holder.installButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {

            if (activity instanceof PacksActivity) {
              ((PacksActivity) activity).downloadSinglePack(aPack.url, aPack, null);
            }else if(activity instanceof PackWelcomeActivity){

              // PackWelcomeActivity logs an analytics event before calling its two-argument
              // download, while PacksActivity gets null as a third argument.
              Utils.logEvent("Packs_Other_Suggested_Downloaded",new Bundle());
              ((PackWelcomeActivity)activity).downloadSinglePack(aPack.url,aPack);
            }
          }
        });

        //disable swipe for uninstalled packs
        holder.swipeLayout.setEnabledSwipe(false);
        }
      } else {

      // Header rows get a gray background and hide every pack control, because any recycled holder
      // may have been a pack row before.
      holder.rowContainer.setBackgroundColor(activity.getResources().getColor(R.color.light_gray_plus_icon));

      String headerText = "";

      // Header names carry a one-character sort prefix, as in "1Nearby", which is stripped before
      // matching; any unmatched suffix falls back to the others label. The name must be at least
      // one character long.
      String headerTemp = fullPackName.substring(1);

      if (headerTemp.equals("Installed")) {
        headerText = activity.getString(R.string.installed);
      } else if (headerTemp.equals("Nearby")) {
        headerText = activity.getString(R.string.nearby);
      } else {
        headerText = activity.getString(R.string.others);
      }

      holder.packName.setText(headerText);
      holder.packName.setTypeface(null, Typeface.NORMAL);
      holder.bestSuggestionTextView.setVisibility(View.GONE);
      holder.packSize.setVisibility(View.GONE);
      holder.installedText.setVisibility(View.GONE);
      holder.installButton.setVisibility(View.GONE);
      holder.deleteButton.setVisibility(View.GONE);
      holder.blueEllipse.setVisibility(View.GONE);
      holder.rowContainer.setOnLongClickListener(null);

      //disable swipe for section headers
      holder.swipeLayout.setEnabledSwipe(false);
    }
  }

  /**
   * Closes the opened swiper
   */
  private void closeSwiper() {

    // Resets only the shared flag and rebinds every row; it does not track which row was open.
    swipeOpenBoolean = false;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return packs.size();
  }

  /**
   * Sorts the packs with the pack comparator.
   */
  @SuppressLint("NotifyDataSetChanged")
  public void sortByInstalled() {

    for (Pack pack : packs) {

      if (pack.nearby) {
        pack.installed.intValue();
      }
      pack.installed.intValue();
    }

    // Sorts the displayed list in place with PackComparator; packsCopy and arraylist keep their
    // order.
    Collections.sort(packs, new PackComparator());
    notifyDataSetChanged();
  }

  /**
   * shows packs that are installed.
   *
   * @param sortBarDismissed true if the cancel button on the sort view was pressed, false otherwise
   */
  @SuppressLint("NotifyDataSetChanged")
  public void showInstalledOrdered (boolean sortBarDismissed) {

    highlight = false;

    // If the sort bar was not dismissed, start over from the constructor snapshot; if it was,
    // filter whatever list is currently shown.
    if (!sortBarDismissed) {
      packs = new ArrayList<>(packsCopy);
    }

    List<Pack> installedPacks = new ArrayList<>();

    for (Pack pack : packs) {
      if (pack.installed == 2) {
        installedPacks.add(pack);
      }
    }

    // Clears the old list object before replacing it; packsCopy and arraylist are separate lists
    // and stay intact.
    packs.clear();
    packs = installedPacks;

    Collections.sort(packs, new PackComparator());
    notifyDataSetChanged();
  }

  /**
   * shows packs that are suggested.
   *
   * @param sortBarDismissed true if X was pressed on a sort bar, false otherwise
   */
  @SuppressLint("NotifyDataSetChanged")
  public void showSuggested(boolean sortBarDismissed) {

    if (!sortBarDismissed) {
      packs = new ArrayList<>(packsCopy);
    }

    List<Pack> suggestedPacks = new ArrayList<>();

    for (Pack pack : packs) {
      if (pack.nearby) {
        suggestedPacks.add(pack);
      }
    }

    // highlight is turned on only when at least one nearby pack exists, so that the first row
    // after sorting shows the best-suggestion label.
    if (!suggestedPacks.isEmpty()) {
      highlight = true;
    }

    packs.clear();
    packs = suggestedPacks;

    Collections.sort(packs, new PackSuggestedComparator());
    notifyDataSetChanged();
  }

  /**
   * shows packs alphabetically.
   *
   * @param sortBarDismissed true if X was pressed on a sort bar, false otherwise
   */
  @SuppressLint("NotifyDataSetChanged")
  public void showAllAlphabetically (boolean sortBarDismissed) {

    highlight = false;

    if (!sortBarDismissed) {
      packs = new ArrayList<>(packsCopy);
    }

    // Uses the inner PackNameComparator, which is case-sensitive.
    Collections.sort(packs, new PackNameComparator());
    notifyDataSetChanged();
  }

  public void updateAfterDeletionOrInstall() {

    // Casts without a check, so this may only be called while the host is a PacksActivity; any
    // other host throws ClassCastException.
    PacksActivity activity = ((PacksActivity)this.activity);
    activity.refreshActivityAfterUpdate(true);
  }

  /**
   * Headers are stored as packs with special packNames prefixed by a sort character.
   * This method removes these headers
   */
  private void removeHeaders() {

    // Builds a new list without the three header names instead of removing entries while
    // iterating, which would throw ConcurrentModificationException.
    List<Pack> updatedPacks = new ArrayList<>();

    for (Pack pack : packs) {

      if (pack.packName.equals("2Installed")) {
        //skip header
      } else if (pack.packName.equals("0Others")) {
        //skip header
      } else if (pack.packName.equals("1Nearby")) {
        //skip header
      } else {
        updatedPacks.add(pack);
      }
    }

    packs.clear();
    packs = updatedPacks;
  }


  /**
   * Creates a header pack with the given name and install status.
   *
   * @return new pack with label category str
   */
  private Pack getEmptyPack(String categoryStr, int storeStatusInt) {

    // Only the name and install status are set; all other fields keep Pack's defaults.
    Pack resultPack = new Pack();
    resultPack.packName = categoryStr;
    resultPack.installed = storeStatusInt;

    return resultPack;
  }

  /**
   * Filters the packs by name.
   */
  @SuppressLint("NotifyDataSetChanged")
  public void filterData(String query) {

    // Matching is a case-insensitive substring test in the default locale against arraylist, the
    // unsorted constructor snapshot, so it ignores any earlier show or sort: "rob" matches
    // "American Robin". An empty query restores the whole snapshot.
    query = query.toLowerCase(Locale.getDefault());
    highlight = false;

    // Clears the displayed list in place; arraylist is a separate list, so the source of the
    // filter is not touched.
    packs.clear();
    if (query.length() == 0) {
      packs.addAll(arraylist);
    } else {
      for (Pack aPack : arraylist) {
        if (query.length() != 0 && aPack.packName.toLowerCase(Locale.getDefault()).contains(query)) {
          packs.add(aPack);
        }
      }
    }
    notifyDataSetChanged();
  }

  public void setNetworkAvailable(boolean val) {
    this.networkAvailable = val;
  }



  private List<Pack> getInstalledPacks() {

    // Queries every stored Pack row through DBFlow, ordered by packName ascending.
    return SQLite.select()
        .from(Pack.class)
        .orderBy(Pack$Table.packName, true)
        .queryList();
  }


  public class PackNameComparator implements Comparator<Pack> {
    @Override
    public int compare(Pack pack1, Pack pack2) {
      // Plain String.compareTo, so the order is case-sensitive with uppercase first: "Zeta" sorts
      // before "alpha". A null packName throws.
      return pack1.packName.compareTo(pack2.packName);
    }
  }

  /**
   * Looks up the row's views once per inflated layout so that each bind can reuse them.
   */
  public class MyViewHolder extends RecyclerView.ViewHolder {

    public RelativeLayout rowContainer;
    public TextView packName;
    public TextView packSize;
    public TextView bestSuggestionTextView;
    public TextView installedText;
    private SwipeLayout swipeLayout;
    private ImageButton deleteButton;
    private ImageView blueEllipse;
    private MaterialButton installButton;


    public MyViewHolder(View itemView) {
      super(itemView);
      packName = (TextView) itemView.findViewById(R.id.packname);
      packSize = (TextView) itemView.findViewById(R.id.packsize);
      bestSuggestionTextView = (TextView) itemView.findViewById(R.id.best_suggestion_textview);
      installedText = (TextView) itemView.findViewById(R.id.installedText);
      rowContainer = (RelativeLayout) itemView.findViewById(R.id.pack_row_container);
      swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
      deleteButton = (ImageButton) itemView.findViewById(R.id.delete_button_View);
      blueEllipse = (ImageView) itemView.findViewById(R.id.blueEllipse);
      installButton = (MaterialButton) itemView.findViewById(R.id.installButton);
    }
  }

  private String getInstallTime(double timestampMillis) {

    return "";
  }
}
