/*
 * Evaluates one field's value as a Runnable. run executes the stored SQL sentence through the
 * connection, reads the configured column from the first row, and reports the value to the
 * notifier with the object id and field name. When the query yields no value or fails, a default
 * chosen from the first letter of the field type is reported instead.
 */
package xone.runtime.core;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneEvaluatorNotifier;

import java.util.Calendar;

import xone.utils.StringUtils;

public class CXoneFormulaEvaluator implements Runnable{
    protected Object m_objId;
    protected String m_strFieldName;
    protected String m_strFieldType;
    protected String m_strValueField;
    protected int m_nType;
    protected String m_strSentence;
    protected XoneConnectionData m_conn;
    protected IXoneEvaluatorNotifier m_notifier;

    public CXoneFormulaEvaluator(XoneConnectionData conn, Object objId, String sFieldName, String sFieldType,
            String sValueField, int nType, String sSentence, IXoneEvaluatorNotifier notifier){
        m_objId= objId;
        m_strFieldName = sFieldName;
        m_strFieldType = sFieldType;
        m_strValueField = sValueField;
        if (StringUtils.IsEmptyString(m_strValueField)) m_strValueField = "N";
        m_nType = nType;
        m_strSentence = sSentence;
        m_conn = conn;
        m_notifier = notifier;
    }

    @Override
    public void run(){
        // Without a connection or a notifier, nothing is reported at all.
        if(null == m_conn || null == m_notifier)  return;

        Object objValue = null;
        try{
            ResultSet rs = m_conn.CreateRecordset(m_strSentence);
            // A null recordset returns without notifying, unlike a query error or an empty result.
            if (null == rs) return;

            Object objResult = null;
            if(rs.next()){
                objResult = rs.getValue(m_strValueField,m_nType);
            }
            rs.close();
            objValue = objResult;
        }
        catch(Exception exc){}

        if (null == objValue){
            // The field type must be non-empty here, or charAt throws.
            char cType =m_strFieldType.charAt(0);
            // D yields the current date and time. Types other than D, N and T leave the value
            // null, and null is still reported.
            switch(cType){
                case 'D':
                    objValue = Calendar.getInstance();
                break;
                
                case 'N':
                    // A bare "N" gets Long 0; any longer N type, for example "N2", gets Double
                    // 0.0.
                    if (m_strFieldType.length() == 1) objValue = new Long(0);
                    else objValue = new Double(0);
                break;

                case 'T':
                    objValue = "";
                break;
            }
        }
        m_notifier.FieldEvaluationCompleted(m_objId, m_strFieldName, objValue);
    }
}
