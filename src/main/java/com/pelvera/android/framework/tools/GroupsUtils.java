/*
 * Finds where a named group sits among the visible groups, counting only groups that are not
 * hidden, and returns -1 when the list is null or no visible group has that name.
 */
package com.pelvera.android.framework.tools;

import com.pelvera.layout.XoneDataLayout;

import java.util.List;

public class GroupsUtils {
    public static int getIndexVisibleGroup( XoneDataLayout container,
                                           List<String> propsList,
                                           String propName ) throws InterruptedException {
        if ( propsList == null ) return -1;

        int index = 0;

        for ( int i = 0; i < propsList.size(); ++i ) {
            XoneDataLayout groupContainer = container.get( propsList.get( i ) );

            // Hidden groups are skipped before the name check, so they get no position; with A
            // hidden, then B and C, asking for C gives 1.
            if ( groupContainer.isHidden() ) continue;
            if ( propName.equals( groupContainer.getPropData().getPropName() ) ) return index;

            ++index;
        }

        return -1;
    }
}
