// Stand-in for the Paper server (the host this plug-in runs on), not the real server.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Marker;

public class StandInMarker extends StandInEntity implements Marker {

    public StandInMarker(Location location, String... tags) {
        super(EntityType.MARKER, location, tags);
    }
}
