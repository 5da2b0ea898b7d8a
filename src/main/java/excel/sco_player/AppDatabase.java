/*
 * Hands out data access objects bound to one Android Context. Each accessor builds a new DAO on
 * every call, so callers never share a DAO instance through this class.
 */
package excel.sco_player;

import android.content.Context;

import excel.sco_player.daos.UploadableDataDAO;
import excel.sco_player.daos.UserProgressDataDAO;
import excel.sco_player.daos.UserTrackDataDAO;

public class AppDatabase {

    Context context;
    public AppDatabase(Context context) {
        this.context = context;
    }
    public UserProgressDataDAO userProgressDataDAO() {
        return new UserProgressDataDAO(context);
    }

    public UserTrackDataDAO userTrackDataDAO() {
        return new UserTrackDataDAO(context);
    }
    public  UploadableDataDAO uploadableDataDAO()
    {
        return new UploadableDataDAO(context);
    }
}
