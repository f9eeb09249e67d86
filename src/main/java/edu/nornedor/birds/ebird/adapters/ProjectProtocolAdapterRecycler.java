/*
 * Shows protocols as rows with a checkbox and lets at most one be selected by tapping its row.
 * lastCheckedPosition holds the selected position, -1 for none, and onBindViewHolder checks only
 * that row. A tap on a different row replaces the selection, reports the chosen protocol ID to the
 * ProtocolsDialogFragment, and rebinds the old and new rows.
 */
package edu.nornedor.birds.ebird.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.ProtocolsDialogFragment;
import edu.nornedor.birds.ebirdcore.models.Protocol;

import java.util.ArrayList;
import java.util.List;

public class ProjectProtocolAdapterRecycler extends RecyclerView.Adapter<ProjectProtocolAdapterRecycler.MyViewHolder> {

  private int lastCheckedPosition = -1;
  private List<Protocol> protocolList;
  private ProtocolsDialogFragment pdf;
  /**
   * Holds at most one protocol ID; recordEvent receives this same list instance every time, and it
   * is cleared on the next new selection.
   */
  private ArrayList<String> checkedBoxes = new ArrayList<>();

  public ProjectProtocolAdapterRecycler(List<Protocol> protocolList, ProtocolsDialogFragment pdf) {

    this.pdf = pdf;
    this.protocolList = protocolList;
  }


  @Override
  public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.project_protocol_item, parent, false);

    return new MyViewHolder(itemView);
  }


  @Override
  public void onBindViewHolder(MyViewHolder holder, int position) {

    int pos = holder.getAdapterPosition();
    Protocol curProtocol = protocolList.get(pos);

    holder.projectProtocolItemTitle.setText(curProtocol.getName());
    holder.projectProtocolItemCheckbox.setChecked(pos == lastCheckedPosition);
    // The checkbox ignores its own touches, so a selection can only come from the container's
    // click listener.
    holder.projectProtocolItemCheckbox.setClickable(false);
  }

  @Override
  public int getItemCount() {
    return protocolList.size();
  }

  public class MyViewHolder extends RecyclerView.ViewHolder {

    public TextView projectProtocolItemTitle;
    public CheckBox projectProtocolItemCheckbox;
    public LinearLayout projectProtocolItemContainer;

    public MyViewHolder(View itemView) {
      super(itemView);

      projectProtocolItemTitle = (TextView) itemView.findViewById(R.id.projectProtocolItemTitle);
      projectProtocolItemCheckbox = (CheckBox) itemView.findViewById(R.id.projectProtocolItemCheckbox);
      projectProtocolItemContainer = (LinearLayout) itemView.findViewById(R.id.projectProtocolItemContainer);

      projectProtocolItemContainer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {

          // Tapping the row that is already selected keeps it selected and sends no event, so a
          // tap cannot clear the selection. Example: with row 2 selected, tapping row 5 records
          // row 5's ID and rebinds rows 2 and 5, unchecking 2 and checking 5.
          int tempCOpy = lastCheckedPosition;
          lastCheckedPosition = getAdapterPosition();

          // Restore the previous box if user already selected it
          if (tempCOpy == lastCheckedPosition) {
            lastCheckedPosition = tempCOpy;
          } else {

            projectProtocolItemCheckbox.isActivated();

            checkedBoxes.clear();

            // now check new one
            checkedBoxes.add(protocolList.get(getAdapterPosition()).getProtocolID());

            pdf.recordEvent(checkedBoxes);
          }

          notifyItemChanged(tempCOpy);
          notifyItemChanged(lastCheckedPosition);
        }
      });
    }
  }
}
