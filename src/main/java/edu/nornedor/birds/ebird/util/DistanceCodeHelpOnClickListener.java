/*
 * Shows a protocol's description in an HTML dialog titled Distance bands when clicked, but only if
 * that protocol has a distance band input.
 */
package edu.nornedor.birds.ebird.util;

import android.app.Activity;
import android.view.View;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebirdcore.models.Protocol;
import edu.nornedor.birds.ebirdcore.models.Protocol$Table;

public class DistanceCodeHelpOnClickListener implements View.OnClickListener {

  private String protocolId;
  private Activity activity;
  private Protocol prot;

  public DistanceCodeHelpOnClickListener(String protocolId, Activity activity) {
    this.protocolId = protocolId;
    this.activity = activity;
    // The protocol row is queried once at construction, and onClick shows its description on every
    // later click.
    prot = SQLite.select()
            .from(Protocol.class)
            .where(Protocol$Table.protocolID.eq(this.protocolId))
            .querySingle();
  }

  @Override
  public void onClick(View v) {
    if (DistanceBandUtils.showDistanceBands(protocolId)) {
      HtmlDialogUtils.htmlInfoMaterialDialog(activity,
              "Distance bands",
              prot.getDesc());
    }
  }
}
