/*
 * A Quick Settings tile that opens the camera. A tap launches CameraActivity in a new task, tagged
 * with an action and a "from" extra naming the tile, and collapses the shade. When the tile
 * becomes visible it is shown as active.
 */
package com.tallavia.SilentCamera;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class CameraTileService extends TileService {
    @Override
    public void onClick() {
        super.onClick();
        Intent i=new Intent(this, CameraActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(CameraActivity.class.getSimpleName());
        i.putExtra("from",CameraTileService.class.getSimpleName());
        startActivityAndCollapse(i);
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        Tile tile = getQsTile();
        // getQsTile can return null, and in that case the state update is skipped.
        if (tile != null) {
            tile.setState(Tile.STATE_ACTIVE);
            tile.updateTile();
        }
    }
}
