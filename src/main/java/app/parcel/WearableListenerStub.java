/*
 * Hands the base class a null descriptor and adds no transaction handling.
 */
package app.parcel;

import binder.BaseStub;

public abstract class WearableListenerStub extends BaseStub implements WearableListener {
    protected WearableListenerStub() {
        super(null);
    }
}
