/*
 * Handles clicks inside a content list, choosing the action by the id or type of the clicked view.
 * The new-object button can open an edit screen that creates an object, and the refresh button
 * only updates the focused view. Any other IXoneView looks up the id of its list item and runs the
 * method script held on that item's field, whose name is the view's tag. The script must be
 * written as executenode(name) or fireevent(name), matched without regard to case. Failures are
 * reported through the caller's UI handler.
 */
package com.pelvera.android.framework.tools;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.list.XoneContentBase;
import com.pelvera.ui.errors.ErrorsJobs;

import java.util.Locale;

import xone.utils.StringUtils;

public class XoneContentEvents {
    public static void onClick( Context applicationContext,
                                 IXoneObject xoneBase,
                                 IEditBaseContent caller,
                                 View view,
                                 View viewClicked,
                                 String contentName,
                                 String methodName,
                                 int flagEvent ) {
        // The context must be a XoneBaseActivity for either button branch, because both cast it.
        if ( viewClicked.getId () == R.id.contentnewobjectbutton ) {
            XoneBaseActivity xoneBaseActivity = ( XoneBaseActivity )applicationContext;

            xoneBaseActivity.updateLastFocusedView();

            // Bit 0 of flagEvent enables creation; without it the button only updates the focused
            // view. The selected view and property are stored on the activity before the new
            // screen starts, so they can be used when ACTIVITY_EDIT_ITEM returns.
            if ( ( flagEvent & 1 ) > 0 ) {
                caller.getXoneActivity().setSelectedView( view );
                caller.getXoneActivity().setPropSelected( methodName );

                Intent intent = new Intent( applicationContext, EditViewHyper.class );
                intent.setAction( Intent.ACTION_MAIN );
                intent.putExtra( "contentName", contentName );
                intent.putExtra( "parentID", caller.getXoneActivity().getActivityID() );
                intent.putExtra( "newobject", true );
                intent.putExtra( "saveandquit", true );

                xoneBaseActivity.startActivityForResult( intent, Utils.ACTIVITY_EDIT_ITEM );
            }
        } else if ( viewClicked.getId () == R.id.contentrefresh ) {
            XoneBaseActivity xoneBaseActivity = ( XoneBaseActivity )applicationContext;
            xoneBaseActivity.updateLastFocusedView();
        } else if ( viewClicked instanceof IXoneView ) {
            // A null id means the view is not inside a list item, and then nothing happens; the
            // tag is cast to String and names the field whose method is run.
            Object objID = XoneBaseActivity.findViewContainerObjectId( viewClicked );

            if ( objID != null )
                executeNode( caller, xoneBase, contentName, objID, ( String ) viewClicked.getTag() );
        }
    }

    private static void executeNode( IEditBaseContent caller,
                                     IXoneObject xoneBase,
                                     String contentName,
                                     Object objID,
                                     String methodName ) {
        try {
            IXoneCollection colContents = xoneBase.Contents( contentName );

            if ( colContents == null ) return;

            // A String id looks the item up by key; any other id is treated as an Integer
            // position, and a different type ends in the outer catch.
            IXoneObject xoneObjectItem = ( objID instanceof String ) ?
                    colContents.get( ( String ) objID ) :
                    colContents.get( (( Integer ) objID).intValue() );

            if ( xoneObjectItem == null ) return;

            if ( !StringUtils.IsEmptyString( methodName ) ) {
                String methodUpperCase = null;

                // If reading the "method" property fails, the error is only printed and the value
                // stays null, so no action runs.
                try {
                    methodUpperCase = xoneObjectItem.FieldPropertyValue( methodName, "method" );
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if ( !StringUtils.IsEmptyString( methodUpperCase ) ) {
                    String executeNodeFireEvent = methodUpperCase.trim();

                    // The name is taken between the first "(" and the last ")". For
                    // "ExecuteNode(onTap)", "(" is at 11 and ")" at 17, so the name is "onTap".
                    if ( executeNodeFireEvent.toLowerCase( Locale.US ).startsWith( "executenode" ) ) {
                        int parentLeft = executeNodeFireEvent.indexOf( "(" );
                        int parentRight = executeNodeFireEvent.lastIndexOf( ")" );

                        // "executenode" is 11 characters long, so a "(" at 10 or lower can only
                        // mean it is missing (-1); a ")" that is missing or comes before "(" also
                        // stops here.
                        if ( parentLeft <= 10 || parentLeft >= parentRight ) return;

                        String nodeName = executeNodeFireEvent.substring( parentLeft + 1, parentRight );

                        if ( !StringUtils.IsEmptyString( nodeName ) ) {
                            // The node is only run if it exists in the content's definition;
                            // otherwise the click does nothing.
                            if ( XoneContentBase.getItemNode( xoneBase, contentName, nodeName ) == null ) return;

                            // This runs on the clicked item, not on the parent xoneBase, and is
                            // started on a new thread.
                            EditViewExecuteNode.getThread(
                                    caller.getXoneActivity(),
                                    xoneObjectItem, caller.getUiHandler(),
                                    nodeName, 0, false, null, null ).start();
                        }
                    } else if ( executeNodeFireEvent.toLowerCase( Locale.US ).startsWith( "fireevent" ) ) {
                        int parentLeft = executeNodeFireEvent.indexOf( "(" );
                        int parentRight = executeNodeFireEvent.lastIndexOf( ")" );

                        // "fireevent" is 9 characters long, so the same missing-bracket rule uses
                        // 8 as the bound.
                        if ( parentLeft <= 8 || parentLeft >= parentRight ) return;

                        String nodeName = executeNodeFireEvent.substring( parentLeft + 1, parentRight );

                        if ( !StringUtils.IsEmptyString( nodeName ) ) {
                            // Unlike executenode, this path runs the node on the parent xoneBase
                            // and does not check first that the node exists.
                            ExecuteNodeAsyncTask executeNodeAsyncTask = new ExecuteNodeAsyncTask(
                                    caller.getXoneActivity(),
                                    xoneBase,
                                    caller.getUiHandler(),
                                    nodeName );

                            // From Honeycomb on, the serial executor is named explicitly, so these
                            // tasks run one after another.
                            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
                                executeNodeAsyncTask.executeOnExecutor( AsyncTask.SERIAL_EXECUTOR, new Void[0] );
                            else
                                executeNodeAsyncTask.execute( new Void[0] );
                        }
                    }
                }
            }
        } catch ( Exception e ) {
            // Any other exception, including a bad id cast, goes to the UI handler with the owning
            // app.
            ErrorsJobs.ErrorMessage( caller.getUiHandler(), "", e, xoneBase.getOwnerApp() );
        }
    }
}
