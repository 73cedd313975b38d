/*
 * Connects the script debugger to remote listeners. When execution stops, enterInterrupt sends the
 * stop position to every registered listener, queues requests for local and global variables, and
 * drains the queue on a new thread. DoPendingEval turns each queued request into a JSON reply,
 * built with VariablesModel or the debugger's eval. Breakpoints and listeners live in static maps,
 * so every instance shares them, while the request queue and the last stopped frame belong to one
 * instance. Callers queue more requests with addPendingEval and then call startPendingEval to
 * answer them against the frame of the latest stop.
 */
package com.pelvera.android.javascript.debugguer;

import android.text.TextUtils;

import com.pelvera.android.javascript.interfaces.GuiCallback;
import com.pelvera.interfaces.ISendDebugMessageCallback;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.JsonUtils;

public class DebugCallback implements GuiCallback {

    /**
     * Maps a source url to its stored breakpoint values; updateSourceText applies them to the
     * source with that url.
     */
    private static final ConcurrentHashMap<String, CopyOnWriteArrayList<Integer>> mapBreakpoints = new ConcurrentHashMap<>();
    /**
     * Keyed by collection name, so registering a second listener under the same name replaces the
     * first.
     */
    private static final ConcurrentHashMap<String, ISendDebugMessageCallback> mapInterruptListeners = new ConcurrentHashMap<>();
    /**
     * Requests waiting for an answer; it is a concurrent queue because callers add to it while a
     * drain thread polls it.
     */
    private final ConcurrentLinkedQueue<JSONObject> evalPendingQueue = new ConcurrentLinkedQueue<>();
    /**
     * Frame of the latest stop, kept so the no-argument startPendingEval can answer requests
     * queued later.
     */
    private Dim.StackFrame lastStackFrame;

    @Override
    public void dispatchNextGuiEvent() {

    }

    @Override
    public boolean isGuiEventThread() {
        // Reports that the calling thread is never the GUI event thread.
        return false;
    }

    public void clearBreakPoints(String sourceName) {
        mapBreakpoints.remove(sourceName);
    }

    public void clearAllBreakPoints() {
        mapBreakpoints.clear();
    }

    /**
     * Creates the list for a new source on first use, and does not add a line that is already
     * present.
     */
    public void addBreakPoint(String sourceName, int lineNumber) {
        CopyOnWriteArrayList<Integer> lstBreakpoints;
        if (!mapBreakpoints.containsKey(sourceName)) {
            lstBreakpoints = new CopyOnWriteArrayList<>();
            mapBreakpoints.put(sourceName, lstBreakpoints);
        } else {
            lstBreakpoints = mapBreakpoints.get(sourceName);
        }

        if (!lstBreakpoints.contains(lineNumber))
            lstBreakpoints.add(lineNumber);
    }

    /**
     * An unknown source gets an empty list stored for it, so the loop below finds nothing to
     * remove.
     */
    public void deleteBreakPoint(String sourceName, int lineNumber) {
        CopyOnWriteArrayList<Integer> lstBreakpoints;
        if (!mapBreakpoints.containsKey(sourceName)) {
            lstBreakpoints = new CopyOnWriteArrayList<>();
            mapBreakpoints.put(sourceName, lstBreakpoints);
        } else {
            lstBreakpoints = mapBreakpoints.get(sourceName);
        }

        // Removing while iterating works because a CopyOnWriteArrayList iterator walks a snapshot;
        // remove receives the Integer object, so it removes by value rather than by index.
        for (Integer iBreakpoint: lstBreakpoints) {
            if (iBreakpoint == lineNumber)
                lstBreakpoints.remove(iBreakpoint);
        }
    }

    @Override
    public void updateSourceText(Dim.SourceInfo sourceInfo) {

        // Existing breakpoints are cleared first, so lines deleted from the map do not stay set on
        // the source.
        sourceInfo.removeAllBreakpoints();
        if (mapBreakpoints.containsKey(sourceInfo.url())) {
            CopyOnWriteArrayList<Integer> lstBreakpoints = mapBreakpoints.get(sourceInfo.url());

            for (Integer iBreakPoint: lstBreakpoints) {
                // Stored values are passed on plus one, so a stored 9 is passed as 10.
                sourceInfo.breakpoint(iBreakPoint + 1, true);
            }
        }
    }

    @Override
    public void enterInterrupt(Dim.StackFrame lastFrame, String threadTitle, String alertMessage) {

        try {
            // The stop notice carries the url, the line number and that line's source text, for
            // example {"debug":true,"url":...,"line":12,"text":...}.
            JSONObject jsonDebug = new JSONObject();
            jsonDebug.put("debug", true);
            jsonDebug.put("url", lastFrame.getUrl());
            jsonDebug.put("line", lastFrame.getLineNumber());
            String lineText = lastFrame.sourceInfo().getLineSource(lastFrame.getLineNumber());
            jsonDebug.put("text", lineText);

            for (ISendDebugMessageCallback iListener: mapInterruptListeners.values()) {
                iListener.send(jsonDebug);
            }
            // Requests left from an earlier stop are dropped, because the drain below would answer
            // them against this new frame.
            clearPendingEval();

            // Each stop queues a locals request and a globals request, both with id "this".
            addPendingEval(new JSONObject().put("action", "locals").put("id", "this"));
            addPendingEval(new JSONObject().put("action", "globals").put("id", "this"));
            // Stored before the drain starts, so later startPendingEval() calls use this frame.
            this.lastStackFrame = lastFrame;
            startPendingEval(lastFrame);

        } catch (Exception ex) {

            // Any failure, JSONException included, is rethrown unchecked to the caller of
            // enterInterrupt.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Polls until the queue is empty, answers each request in turn and broadcasts each reply to
     * every listener. Because poll is atomic, each request goes to only one drain thread even if
     * several run at once. An exception stops the loop and leaves the remaining requests queued.
     */
    private void DoPendingEval(Dim.StackFrame lastFrame) throws JSONException, IOException {

        JSONObject jsonRequest = null;
        do {
            jsonRequest = evalPendingQueue.poll();

            if (jsonRequest != null) {

                JSONObject jsonTraceSummary = new JSONObject();

                jsonTraceSummary.put("debugData", true);
                // An optional "extra" value is echoed back unchanged in the reply.
                if (jsonRequest.has("extra"))
                    jsonTraceSummary.put("extra", jsonRequest.get("extra"));

                String sDebugExpresion = JsonUtils.SafeGetString(jsonRequest, "action");
                jsonTraceSummary.put("action", sDebugExpresion);
                // Requests are evaluated against the frame's this object unless a branch below
                // switches to the frame scope.
                Object scope = lastFrame.thisObj();

                if (TextUtils.equals(sDebugExpresion, "inspect")) {

                    String sInspectExpression = JsonUtils.SafeGetString(jsonRequest, "id");
                    lastFrame.dim.contextSwitch(0);
                    // A trailing semicolon is added when missing, so "a.b" is evaluated as "a.b;"
                    // and "x=1;" is left as it is.
                    String sResult = lastFrame.dim.eval(sInspectExpression + (!sInspectExpression.endsWith(";") ? ";" : ""));
                    // Inspect replies use the variable list item shape: one item with the
                    // expression as name, the evaluated string as value and type 0.
                    jsonTraceSummary.put("scope", sDebugExpresion);
                    jsonTraceSummary.put("id", "");
                    jsonTraceSummary
                        .put("result", new JSONObject()
                            .put("item", new JSONArray()
                                .put(new JSONObject()
                                    .put("n", sInspectExpression)
                                    .put("v", sResult)
                                    .put("t", 0))));

                } else if (TextUtils.equals(sDebugExpresion, "locals")) {

                    // Top-level code has no function name, so its locals are read from this object
                    // rather than from the frame scope.
                    if (!TextUtils.isEmpty(lastFrame.getFunctionName()))
                        scope = lastFrame.scope();
                    String sScope = JsonUtils.SafeGetString(jsonRequest, "id");
                    // VariablesModel receives type 0 here and type 1 for globals; the id is
                    // resolved as a dotted path from the chosen scope object.
                    jsonTraceSummary
                        .put("scope", sDebugExpresion)
                        .put("result", new VariablesModel(lastFrame.dim, scope, sScope, sDebugExpresion, 0).toJSON());

                } else if (TextUtils.equals(sDebugExpresion, "globals")) {

                    String sScope = JsonUtils.SafeGetString(jsonRequest, "id");
                    jsonTraceSummary
                        .put("scope", sDebugExpresion)
                        .put("result", new VariablesModel(lastFrame.dim, scope, sScope, sDebugExpresion, 1).toJSON());

                } else if (TextUtils.equals(sDebugExpresion, "eval")) {

                    // Eval replies carry only the expression as id and the result string as value,
                    // with no scope or result fields.
                    String sEvalExpression = JsonUtils.SafeGetString(jsonRequest, "id");
                    lastFrame.dim.contextSwitch(0);
                    String sResult = lastFrame.dim.eval(sEvalExpression + (!sEvalExpression.endsWith(";") ? ";" : ""));
                    jsonTraceSummary
                            .put("id", sEvalExpression)
                            .put("value", sResult);

                } else if (TextUtils.equals(sDebugExpresion, "expand")) {

                    String sId = JsonUtils.SafeGetString(jsonRequest, "id");
                    // Unlike the other actions, these fields are read with getInt and getString,
                    // which throw when a field is missing and end the drain.
                    int iType = jsonRequest.getInt("type");
                    String sScope = jsonRequest.getString("scope");

                    // Expanding under "locals" uses the same scope rule as the locals action; any
                    // other scope name keeps this object.
                    if (TextUtils.equals(sScope, "locals") && !TextUtils.isEmpty(lastFrame.getFunctionName()))
                        scope = lastFrame.scope();

                    jsonTraceSummary
                        .put("scope", sScope)
                        .put("id", sId)
                        .put("result", new VariablesModel(lastFrame.dim, scope, sId, sScope, iType).toJSON());
                } else
                    jsonTraceSummary = new JSONObject();

                // An unknown action leaves an empty object, which fails this test, so no reply is
                // sent for it.
                if (jsonTraceSummary.length() > 0) {

                    for (ISendDebugMessageCallback iListener: mapInterruptListeners.values()) {
                        iListener.send(jsonTraceSummary);
                    }
                }
            }
        } while (jsonRequest != null);
    }

    public void addPendingEval(JSONObject jsonTraceSummary) {

        evalPendingQueue.add(jsonTraceSummary);
    }

    /**
     * Does nothing until enterInterrupt has stored a frame.
     */
    public void startPendingEval() {
        if(lastStackFrame == null){
            return;
        }
        startPendingEval(lastStackFrame);
    }

    public void startPendingEval(final Dim.StackFrame lastFrame) {

        if (lastFrame == null)
            return;

        // Each call starts its own thread, so requests are answered asynchronously and errors are
        // only printed, never returned to the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DoPendingEval(lastFrame);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void clearPendingEval() {

        evalPendingQueue.clear();
    }

    public void addInterruptListener(String sCollectionName, ISendDebugMessageCallback iListener) {

        mapInterruptListeners.put(sCollectionName, iListener);
    }

    public void removeInterruptListener(String sCollectionName) {

        mapInterruptListeners.remove(sCollectionName);
    }

}
