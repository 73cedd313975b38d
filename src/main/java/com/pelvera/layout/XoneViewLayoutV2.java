/*
 * Turns a collection's property definitions into a tree of XoneDataLayout nodes: a root keyed by
 * group name, groups holding property layouts or frames, and frames that can nest inside other
 * frames. build walks the properties in index order, drops those outside the visibility mask,
 * assigns row and column numbers, attaches disableedit/disablevisible formulas, and places each
 * layout in its group directly or through addPropToFrame. A boolean plus a ManualResetEvent record
 * completion, so other threads can block in waitUntilReady until build, rebuild or clone has
 * finished. The static finders search that tree by name, by sibling order or by ancestry.
 */
package com.pelvera.layout;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.exceptions.FormulaParseException;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.List;

import xone.utils.ManualResetEvent;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneViewLayoutV2 {

    private String m_strColorViewField;
    public String DateFromField;
    public String DateToField;

    private IXoneObject m_obj;
    private IXoneCollection m_coll;
    private XoneDataLayout m_rootDocument;

    /**
     * Starts unsignalled; set when build or buildV2 ends (success or any non-interrupt failure)
     * and by cloneComplete, and reset only by rebuild.
     */
    private ManualResetEvent m_ready = new ManualResetEvent(false);

    /**
     * Mirrors m_ready for a non-blocking check; it becomes true after a failed build too, so true
     * does not mean the tree is complete.
     */
    private boolean m_bReady;
    /**
     * AddSubjectField synchronizes on this list and skips duplicates, but getSubjectFieldNames
     * hands out the same list, so additions made through it bypass both.
     */
    private List<String> m_lstSubjectFields;
    /**
     * Mask from the last build, reused by rebuild.
     */
    private int m_nMask;

    /**
     * Returns the child at a position in getOrderedKeys order, e.g. index 1 of keys [a, b, c]
     * gives the layout under "b"; null when the collection is null or the index is at or past its
     * size.
     */
    public static XoneDataLayout getElementPosition(XoneDataLayout collection, int index){

        if (collection != null && index < collection.size()) {
            String item = collection.getOrderedKeys().get(index);
            return collection.get(item);
        }

        return null;
    }

    /**
     * Copies the view settings and subject fields, then keeps each top-level group whose
     * visibility shares a bit with nMask. Groups built here carry visibility -1 (all bits), so for
     * mask 4 the test is -1 & 4 = 4 and every group is kept. The owner collection, mask and host
     * are left unset on the copy.
     */
    public XoneViewLayoutV2 clone(int nMask){

        XoneViewLayoutV2 ret = new XoneViewLayoutV2();

        ret.setColorViewField(m_strColorViewField);
        ret.DateFromField = DateFromField;
        ret.DateToField = DateToField;

        for (String strSubjectField : m_lstSubjectFields){
            ret.getSubjectFieldNames().add(strSubjectField);
        }

        for (String key : m_rootDocument.getOrderedKeys()){
            XoneDataLayout xdl = m_rootDocument.get(key);
            if ((xdl.getVisibility() & nMask) != 0){
                XoneDataLayout xdlclone = xdl.clone(nMask);

                // A group whose filtered copy has neither children nor floating layouts is not
                // added to the copy.
                if ((xdlclone.size() > 0 || xdlclone.getFloatingLayouts().size() > 0))
                    ret.getRootLayout().put(key, xdlclone);
            }
        }

        // No build runs for the copy, so it is marked ready here to release anyone waiting on it.
        ret.cloneComplete();

        return ret;
    }

    public XoneViewLayoutV2(){
        // The root has no prop data, so findLayout's name check never matches it.
        m_rootDocument = new XoneDataLayout(null, true, false, false);
        m_lstSubjectFields = new ArrayList<>();
    }

    /**
     * Clears readiness first so waiters block until the new build signals. A fresh root is swapped
     * in so new groups are not merged into old ones. The collection and mask come from the
     * previous build, so one must have run first.
     */
    public void rebuild() throws Exception {
        m_bReady = false;
        m_ready.reset();
        m_rootDocument = new XoneDataLayout(null, true, false, false);
        build(m_coll, m_nMask);
    }

    /**
     * Layouts are built into the current root; build adds to whatever groups are already there,
     * which is why rebuild replaces the root before calling it.
     */
    public void build(IXoneCollection coll, int nMask) throws Exception {
        try {
            m_coll = coll;
            m_nMask = nMask;

            //group/frame
            XoneDataLayout dlLastLayout = null;
            int nVisibility;
            String strPropName, strGroup, strFrame;
            // nRow is incremented before the first kept property, because strLastGroup starts
            // null, so rows start at 2. nCol never resets: for A (newline), B (no newline), C
            // (newline), D (no newline) the cells are A 2/1, B 2/2, C 3/2, D 3/3.
            int nRow = 1, nCol = 1, nGroup;
            boolean bFrameExists;
            XoneDataLayout dlLayout;
            XoneDataLayout dlGroup;
            String strLastGroup = null, strLastFrame = null;

            for (int i = 0; i < coll.getPropertyCount(); i++) {
                strPropName = coll.PropertyName(i);
                // Masked visibility, e.g. declared 5 with mask 4 gives 4 and is kept, while 5 with
                // mask 2 gives 0 and is skipped; the masked value is what the layout stores.
                nVisibility = NumberUtils.SafeToInt(coll.PropVisibility(strPropName)) & nMask;
                if (nVisibility == 0) continue;
                strGroup = coll.FieldPropertyValue(strPropName, "group");

                // The group name doubles as a group number, with 1 as the fallback argument for
                // names that do not parse.
                nGroup = NumberUtils.SafeToInt(strGroup, 1);

                // Properties without a group are dropped even when visible.
                if (StringUtils.IsEmptyString(strGroup))
                    continue;

                // A group is created by the first property naming it, so root order follows first
                // appearance. The paging flag is read from the collection, not the group.
                if (!m_rootDocument.containsKey(strGroup))
                {
                    dlGroup = new XoneDataLayout(new XonePropData(strGroup, strGroup, 0, 0), true, false, false,true, StringUtils.ParseBoolValue(coll.CollPropertyValue("paging-enable"),false));
                    dlGroup.getPropData().setVisibility(-1);
                    m_rootDocument.addLayout(strGroup, dlGroup);

                    String strDisableEdit = coll.GroupPropertyValue(strGroup,"disableedit");

                    if (!StringUtils.IsEmptyString(strDisableEdit))
                    {
                        // The layout gets a formula only when AddFormula returns true; it is then
                        // fetched by the trimmed text, which is the key this lookup relies on.
                        if (coll.AddFormula(strDisableEdit))
                            dlGroup.getPropData().setDisableEdit(coll.getFormulas().get(strDisableEdit.trim()));
                    }

                    String strDisableVisible = coll.GroupPropertyValue(strGroup,"disablevisible");

                    if (!StringUtils.IsEmptyString(strDisableVisible))
                    {
                        if (coll.AddFormula(strDisableVisible))
                            dlGroup.getPropData().setDisableVisible(coll.getFormulas().get(strDisableVisible.trim()));
                    }
                }
                else
                    dlGroup = m_rootDocument.get(strGroup);

                strFrame = coll.FieldPropertyValue(strPropName, "frame");
                // A frame name counts only when a frame node with that name is declared.
                bFrameExists = !StringUtils.IsEmptyString(strFrame) && coll.NodeExists("frame", strFrame);



                // A new row starts when the property asks for a new line (the default), when the
                // group changes, or when a non-empty frame differs from the previous one.
                if (StringUtils.ParseBoolValue(coll.FieldPropertyValue(strPropName, "newline"),true) || !strGroup.equals(strLastGroup) || (!StringUtils.IsEmptyString(strFrame) && !strFrame.equals(strLastFrame)))
                {
                    nRow++;
                }
                else
                {
                    // Joining the current line marks the previous layout horizontal. On the first
                    // kept property this branch is never reached because the group check above
                    // forces a new row.
                    if (dlLastLayout != null)
                        dlLastLayout.setHorizontalLayout(true);
                    nCol++;
                }

                dlLayout = new XoneDataLayout(new XonePropData(strPropName, coll.PropertyTitle(strPropName),nRow, nCol, nGroup, 0), false, false, false);
                dlLayout.getPropData().setVisibility(nVisibility);

                // disableedit
                String strDisableEdit = coll.FieldPropertyValue(strPropName,"disableedit");

                if (!StringUtils.IsEmptyString(strDisableEdit))
                {
                    if (coll.AddFormula(strDisableEdit))
                        dlLayout.getPropData().setDisableEdit(coll.getFormulas().get(strDisableEdit.trim()));
                }


                // disablevisible
                String strDisableVisible = coll.FieldPropertyValue(strPropName,"disablevisible");

                if (!StringUtils.IsEmptyString(strDisableVisible))
                {
                    // Only disablevisible parse failures are wrapped with the collection, property
                    // and formula text. disableedit failures propagate unwrapped.
                    boolean bRet = false;

                    try {
                        bRet = coll.AddFormula(strDisableVisible);
                    } catch (Exception e) {

                        StringBuilder message = new StringBuilder("Error parsing formula.");

                        message.append("\nIn collection: ").append(coll.getName());

                        if (!TextUtils.isEmpty(strPropName))
                            message.append("\nIn property: ").append(strPropName);

                        if (!TextUtils.isEmpty(strDisableVisible))
                            message.append("\nFormula: ").append(strDisableVisible);

                        throw new FormulaParseException(message, e);
                    }

                    if (bRet)
                        dlLayout.getPropData().setDisableVisible(coll.getFormulas().get(strDisableVisible.trim()));
                }

                // With no frame, or with a frame name that is not declared, the property goes
                // straight into its group; only declared frames go through addPropToFrame.
                if (StringUtils.IsEmptyString(strFrame))
                {
                    dlGroup.addLayout(strPropName, dlLayout);
                }
                else if (bFrameExists) {
                    addPropToFrame(dlGroup, coll, strFrame, dlLayout);
                } else {
                    dlGroup.addLayout(strPropName, dlLayout);
                }

                // These feed the new-row test for the next property, including skipped-frame cases
                // where strFrame is empty.
                strLastGroup = strGroup;
                strLastFrame = strFrame;

                dlLastLayout = dlLayout;
            }

            m_bReady = true;
            m_ready.set();

        } catch (InterruptedException ie) {
            throw ie;
        }catch (Exception e) {
            m_bReady = true;
            m_ready.set();
            throw e;
        }
    }

    private void CreateStruct(IXmlNode node, String strTag, String strProp){

        IXmlNodeList lstChildNodes = node.getChildNodes();
        IXmlNode childNode;

        for (int i = 0; i < lstChildNodes.count();i++){
            childNode = lstChildNodes.get(i);

            childNode.getName();
        }

    }

    /**
     * Apart from the SelectNodes call on the property nodes, each step matches build, so changes
     * to row, formula or placement rules apply to both.
     */
    public void buildV2(IXoneCollection coll, int nMask) throws Exception {
        try {
            m_coll = coll;
            m_nMask = nMask;

            coll.getProperties().SelectNodes("group");

            //group/frame
            XoneDataLayout dlLastLayout = null;
            int nVisibility;
            String strPropName, strGroup, strFrame;
            int nRow = 1, nCol = 1, nGroup;
            boolean bFrameExists;
            XoneDataLayout dlLayout;
            XoneDataLayout dlGroup;
            String strLastGroup = null, strLastFrame = null;

            for (int i = 0; i < coll.getPropertyCount(); i++) {
                strPropName = coll.PropertyName(i);
                nVisibility = NumberUtils.SafeToInt(coll.PropVisibility(strPropName)) & nMask;
                if (nVisibility == 0) continue;
                strGroup = coll.FieldPropertyValue(strPropName, "group");

                nGroup = NumberUtils.SafeToInt(strGroup, 1);

                if (StringUtils.IsEmptyString(strGroup))
                    continue;

                if (!m_rootDocument.containsKey(strGroup))
                {
                    dlGroup = new XoneDataLayout(new XonePropData(strGroup, strGroup, 0, 0), true, false, false,true, StringUtils.ParseBoolValue(coll.CollPropertyValue("paging-enable"),false));
                    dlGroup.getPropData().setVisibility(-1);
                    m_rootDocument.addLayout(strGroup, dlGroup);

                    String strDisableEdit = coll.GroupPropertyValue(strGroup,"disableedit");

                    if (!StringUtils.IsEmptyString(strDisableEdit))
                    {
                        if (coll.AddFormula(strDisableEdit))
                            dlGroup.getPropData().setDisableEdit(coll.getFormulas().get(strDisableEdit.trim()));
                    }

                    String strDisableVisible = coll.GroupPropertyValue(strGroup,"disablevisible");

                    if (!StringUtils.IsEmptyString(strDisableVisible))
                    {
                        if (coll.AddFormula(strDisableVisible))
                            dlGroup.getPropData().setDisableVisible(coll.getFormulas().get(strDisableVisible.trim()));
                    }
                }
                else
                    dlGroup = m_rootDocument.get(strGroup);

                strFrame = coll.FieldPropertyValue(strPropName, "frame");
                bFrameExists = !StringUtils.IsEmptyString(strFrame) && coll.NodeExists("frame", strFrame);



                if (StringUtils.ParseBoolValue(coll.FieldPropertyValue(strPropName, "newline"),true) || !strGroup.equals(strLastGroup) || (!StringUtils.IsEmptyString(strFrame) && !strFrame.equals(strLastFrame)))
                {
                    nRow++;
                }
                else
                {
                    if (dlLastLayout != null)
                        dlLastLayout.setHorizontalLayout(true);
                    nCol++;
                }

                dlLayout = new XoneDataLayout(new XonePropData(strPropName, coll.PropertyTitle(strPropName),nRow, nCol, nGroup, 0), false, false, false);
                dlLayout.getPropData().setVisibility(nVisibility);

                // disableedit
                String strDisableEdit = coll.FieldPropertyValue(strPropName,"disableedit");

                if (!StringUtils.IsEmptyString(strDisableEdit))
                {
                    if (coll.AddFormula(strDisableEdit))
                        dlLayout.getPropData().setDisableEdit(coll.getFormulas().get(strDisableEdit.trim()));
                }


                // disablevisible
                String strDisableVisible = coll.FieldPropertyValue(strPropName,"disablevisible");

                if (!StringUtils.IsEmptyString(strDisableVisible))
                {
                    boolean bRet = false;

                    try {
                        bRet = coll.AddFormula(strDisableVisible);
                    } catch (Exception e) {

                        StringBuilder message = new StringBuilder("Error parsing formula.");

                        message.append("\nIn collection: ").append(coll.getName());

                        if (!TextUtils.isEmpty(strPropName))
                            message.append("\nIn property: ").append(strPropName);

                        if (!TextUtils.isEmpty(strDisableVisible))
                            message.append("\nFormula: ").append(strDisableVisible);

                        throw new FormulaParseException(message, e);
                    }

                    if (bRet)
                        dlLayout.getPropData().setDisableVisible(coll.getFormulas().get(strDisableVisible.trim()));
                }

                if (StringUtils.IsEmptyString(strFrame))
                {
                    dlGroup.addLayout(strPropName, dlLayout);
                }
                else if (bFrameExists) {
                    addPropToFrame(dlGroup, coll, strFrame, dlLayout);
                } else {
                    dlGroup.addLayout(strPropName, dlLayout);
                }

                strLastGroup = strGroup;
                strLastFrame = strFrame;

                dlLastLayout = dlLayout;
            }

            m_bReady = true;
            m_ready.set();

        } catch (InterruptedException ie) {
            throw ie;
        }catch (Exception e) {
            m_bReady = true;
            m_ready.set();
            throw e;
        }
    }

    /**
     * Sets the horizontal flag on both the prop data and the layout; a null argument is ignored
     * because findPreviousLayout may return null.
     */
    private void setHorizontalLayout(XoneDataLayout dl){

        if (dl == null) return;

        dl.getPropData().setHorizontalLayout(true);

        dl.setHorizontalLayout(true);
    }

    /**
     * Returns the sibling just before child in its parent's key order, e.g. c among [a, b, c]
     * gives b. Returns null when child has no parent, is the first entry, or is not among the
     * parent's children; the match is by identity.
     */
    @Nullable
    private XoneDataLayout findPreviousLayout(XoneDataLayout child){

        XoneDataLayout ret = null, parent;

        if (child.getParent() == null)
            return ret;

        parent = child.getParent();

        for (String key : parent.getOrderedKeys()){
            XoneDataLayout layout = parent.get(key);
            if (layout == child)
                return ret;
            ret = layout;
        }

        return null;
    }

    /**
     * Only hits are cached on the root container, so a missing name is searched again on every
     * call. Nothing here removes entries; rebuild drops them by replacing the root.
     */
    @Nullable
    public static XoneDataLayout findLayoutWithCache(XoneDataLayout root, String propName){

        if (!root.isContainer() || TextUtils.isEmpty(propName))
            return null;

        XoneDataLayout ret;

        if (root.getCachedChildLayout().containsKey(propName))
            ret = root.getCachedChildLayout().get(propName);
        else {
            ret = findLayout(root, propName);
            if (ret != null)
                if (!root.getCachedChildLayout().containsKey(propName))
                    root.getCachedChildLayout().put(propName, ret);
        }


        return ret;
    }

    /**
     * Non-container layouts return null at once, so a leaf is found only through its parent's key
     * lookup, while a container can match its own name. The search order is self, direct key,
     * floating key, then depth-first over children and finally over floating children, returning
     * the first hit.
     */
    @Nullable
    public static XoneDataLayout findLayout(XoneDataLayout layout, String propName){

        if (!layout.isContainer() || TextUtils.isEmpty(propName))
            return null;

        XoneDataLayout ret = null;

        if (layout.getPropData() != null && layout.getPropData().getPropName() != null && layout.getPropData().getPropName().equals(propName))
            return layout;

        if (layout.containsKey(propName))
            ret = layout.get(propName);
        else
        {
            if (layout.getFloatingLayouts() != null && layout.getFloatingLayouts().containsKey(propName))
                ret = layout.getFloatingLayouts().get(propName);
            else
            {
                for (XoneDataLayout child : layout.values())
                {
                    ret = findLayout(child, propName);
                    if (ret != null)
                        return ret;
                }

                if (layout.getFloatingLayouts() != null) {
                    for (XoneDataLayout child : layout.getFloatingLayouts().values()) {
                        ret = findLayout(child, propName);
                        if (ret != null)
                            return ret;
                    }
                }

            }
        }

        return ret;
    }

    /**
     * Climbs until the parent has no parent and returns that node. For root, group, frame,
     * property it returns the group; a node with no parent, or one directly under a parentless
     * node, is returned itself.
     */
    public static XoneDataLayout findFirstFrameLayout(XoneDataLayout child){

        XoneDataLayout parent = child.getParent();

        if (parent == null)
            return child;

        if (parent.getParent() == null)
            return child;

        return findFirstFrameLayout(parent);
    }

    /**
     * Zero-based position of child in frameLayout.values() iteration order, compared by identity;
     * -1 when absent.
     */
    public static int getLayoutPosition(@NonNull XoneDataLayout frameLayout, XoneDataLayout child)
    {
        int i = -1;

        for (XoneDataLayout currentChild : frameLayout.values()) {


            i++;

            if (child == currentChild)
                return i;
        }

        return -1;
    }

    /**
     * Finds or creates frame strFrame anywhere under the group, then adds the property to it. A
     * new frame is first attached to its wrapping frame by recursion, so a chain of frames is
     * created from the inside out.
     */
    private void addPropToFrame(XoneDataLayout dlGroup, IXoneCollection coll, String strFrame, XoneDataLayout layoutProp) throws Exception {

        if (coll == null || dlGroup == null || layoutProp == null) return;

        // A wrapping frame is dropped when it is not declared or names the frame itself; a frame
        // wrapping itself would otherwise recurse without end.
        String strWrapFrame = coll.NodePropertyValue("frame", strFrame, "frame");

        if (!StringUtils.IsEmptyString(strWrapFrame))
        {
            if (!coll.NodeExists("frame", strWrapFrame))
                strWrapFrame = "";

            if (strWrapFrame.equals(strFrame))
                strWrapFrame = "";
        }

        boolean bFloating = StringUtils.ParseBoolValue(coll.NodePropertyValue("frame", strFrame, "floating"),false),
                bScroll = StringUtils.ParseBoolValue(coll.NodePropertyValue("frame", strFrame, "scroll"),false);

        String strPropName = layoutProp.getPropData().getPropName();

        // For a leaf property the field's newline attribute applies; for a frame being nested, the
        // frame node's. Both default to true.
        boolean bNewLine = !layoutProp.isContainer() ? StringUtils.ParseBoolValue(coll.FieldPropertyValue(strPropName, "newline"),true) :
                StringUtils.ParseBoolValue(coll.NodePropertyValue("frame", strPropName, "newline"),true);

        // The search covers the whole group subtree, so a frame name already used anywhere in the
        // group is reused rather than created again.
        XoneDataLayout dlFrame = findLayout(dlGroup,strFrame);

        if (dlFrame == null)
        {
            // For a group node the group's name is parsed as its number; otherwise the number
            // stored in the prop data is used; with no prop data it is 0.
            int nGroup = dlGroup.getPropData() != null ? (dlGroup.isGroup() ? NumberUtils.SafeToInt(dlGroup.getPropData().getPropName()) : dlGroup.getPropData().getGroup()) : 0;
            XonePropData epd = new XonePropData(strFrame, strFrame, 0, 0, nGroup, 0);
            epd.setVisibility(-1);

            String strDisableEdit = coll.NodePropertyValue("frame", strFrame, "disableedit");

            if (!StringUtils.IsEmptyString(strDisableEdit))
            {
                if (coll.AddFormula(strDisableEdit))
                    epd.setDisableEdit(coll.getFormulas().get(strDisableEdit.trim()));
            }

            String strDisableVisible = coll.NodePropertyValue("frame", strFrame, "disablevisible");

            if (!StringUtils.IsEmptyString(strDisableVisible))
            {
                if (coll.AddFormula(strDisableVisible))
                    epd.setDisableVisible(coll.getFormulas().get(strDisableVisible.trim()));
            }
            dlFrame = new XoneDataLayout(epd, true,bFloating, bScroll);

            if (!StringUtils.IsEmptyString(strWrapFrame))
                addPropToFrame( dlGroup, coll, strWrapFrame, dlFrame);
            else
            {
                // In a group named ##MAINFRAME## the recursive call finds the group itself,
                // because findLayout matches a container by its own name, so the frame lands
                // directly in the group, and the floating check below is skipped.
                if (dlGroup.getPropData().getPropName().equals("##MAINFRAME##"))
                    addPropToFrame( dlGroup, coll, "##MAINFRAME##", dlFrame);
                else if (bFloating)
                    dlGroup.addFloatingLayout(strFrame, dlFrame);
                else {

                    dlGroup.addLayout(strFrame, dlFrame);

                    // When the incoming flag is true, the frame's own newline attribute decides
                    // whether it joins the previous sibling's line. The updated flag also governs
                    // the property added below.
                    if (dlFrame.isContainer() && bNewLine)
                        bNewLine = StringUtils.ParseBoolValue(coll.NodePropertyValue("frame", strFrame, "newline"),true);

                    // Staying on the line marks the sibling before the new frame horizontal.
                    if (!bNewLine){
                        XoneDataLayout dl = findPreviousLayout(dlFrame);
                        setHorizontalLayout(dl);
                    }
                }
            }
        }

        // A property already present in the frame is neither re-added nor marked horizontal again.
        if (!dlFrame.containsKey(strPropName))
        {
            dlFrame.addLayout(layoutProp.getPropData().getPropName(), layoutProp);
            if (!bNewLine){
                XoneDataLayout dl = findPreviousLayout(layoutProp);
                setHorizontalLayout(dl);
            }
        }
    }

    public IXoneCollection getOwnerCollection() {
        return m_coll;
    }

    public int getVisibilityMask() {
        return m_nMask;
    }

    public boolean getIsReady() {
        return m_bReady;
    }

    public String getColorViewField() {
        return m_strColorViewField;
    }

    public void setColorViewField(String strColorViewField) {
        this.m_strColorViewField = strColorViewField;
    }

    public List<String> getSubjectFieldNames() {
        return m_lstSubjectFields;
    }

    public XoneDataLayout getRootLayout() {
        return m_rootDocument;
    }

    public IXoneObject getHost() {
        return m_obj;
    }

    /**
     * Stores the host and passes it to the current root; a root later created by rebuild does not
     * receive it from here.
     */
    public void setHost(IXoneObject value) throws InterruptedException {
        m_rootDocument.setHost(m_obj = value);
    }

    /**
     * Synchronized and duplicate-free, e.g. adding "name" twice leaves one entry.
     */
    public void AddSubjectField(String fieldName) {
        synchronized (m_lstSubjectFields) {
            if (!m_lstSubjectFields.contains(fieldName)) {
                m_lstSubjectFields.add(fieldName);
            }
        }
    }

    /**
     * Delegates the search to the current root.
     */
    public XoneDataLayout FindFieldLayout(String fieldName) {
        return m_rootDocument.findFieldLayout(fieldName);
    }

    /**
     * Blocks until the event is set; once set it returns at once until rebuild resets it.
     */
    public void waitUntilReady() throws InterruptedException {
        m_ready.waitOne();
    }

    /**
     * Sets both the flag and the event, matching what a successful build does.
     */
    private void cloneComplete() {
        m_bReady = true;
        m_ready.set();
    }
}
