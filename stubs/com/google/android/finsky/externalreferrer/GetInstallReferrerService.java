// Stand-in for the Play Store's install referrer service (package com.android.vending): the Play
// Store is not to be had here. It answers the installreferrer library's binder call with the
// referrer details recorded for each package's install, as the Play Store keeps them.
package com.google.android.finsky.externalreferrer;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class GetInstallReferrerService extends IGetInstallReferrerService.Stub {
    private final Map<String, Bundle> installs = new HashMap<>();

    public void recordInstall(String packageName, String referrer, long clickSeconds, long installBeginSeconds, boolean instant) {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", clickSeconds);
        details.putLong("install_begin_timestamp_seconds", installBeginSeconds);
        details.putBoolean("google_play_instant", instant);
        installs.put(packageName, details);
    }

    @Override
    public Bundle c(Bundle request) {
        return installs.get(request.getString("package_name"));
    }
}
