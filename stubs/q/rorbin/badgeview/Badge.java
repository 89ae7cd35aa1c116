// Stands in for the Badge interface of the QBadgeView library (q.rorbin:badgeview, not served).
package q.rorbin.badgeview;

import android.view.View;

/**
 * Declares only five of the library's Badge methods.
 */
public interface Badge {
    Badge setBadgeNumber(int badgeNum);

    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge setBadgeTextSize(float size, boolean isSpValue);

    Badge bindTarget(View targetView);

    void hide(boolean animate);
}
