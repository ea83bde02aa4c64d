/*
 * Bus event holding a Bundle in a package-private field that has no getter.
 */
package com.melsanex.stm.bus;

import android.os.Bundle;

public class STBusLexisNexisNext {

    Bundle mData;

    public STBusLexisNexisNext() {

    }

    public STBusLexisNexisNext(Bundle data) {

        mData = data;

    }
}
