/*
 * Binds its base class to WearClients.API for a given client; the a override casts the incoming
 * object to ApiResult and passes it to g.
 */
package app.parcel;

import api.ApiClient;
import api.ApiResult;

import com.google.android.gms.common.api.internal.b_2;

import wear.WearClients;

abstract class WearableResultCallback extends b_2 {
    public WearableResultCallback(ApiClient client) {
        super(WearClients.API, client);
    }

    @Override // com.google.android.gms.common.api.internal.b_2
    public final void a(Object obj) {
        super.g((ApiResult) obj);
    }
}
