/*
 * Parses single SQL statements (INSERT, UPDATE, DELETE and SELECT) into parts, rebuilds SQL text
 * from those parts, and moves modification operations to and from a byte format. ParseSqlString
 * dispatches on the first keyword to a state-machine parser. That parser fills shared fields
 * (table, field map, WHERE, row id, and for SELECT a QueryTable join chain and QueryField list)
 * and sets m_sqlType to 1–4, or -1 on failure. RegenerateSql rebuilds text from that state by
 * type, with UNION branches held as child parsers. Serialize and Deserialize carry type, table,
 * row id, WHERE and fields, while AddFields, StripSqlFields and Normalize adjust field maps
 * between operations.
 */
package com.pelvera.android.sqlparser;

import android.content.ContentValues;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.jaltemex.common.LittleEndianDataInputStream;
import com.jaltemex.common.LittleEndianDataOutputStream;
import com.jaltemex.common.ReplicationErrorCodes;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IMessageHolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import xone.utils.StringUtils;

public class SqlParser {

    /**
     * Empty string used in equality checks and, in PeekNextToken, to turn a single char into a
     * String.
     */
    public static String EMPTY = "";
    /**
     * Compared case-insensitively: an INSERT row-id value written as NULL clears the row id, and
     * convertFieldsToContentValues stores it as a SQL null.
     */
    private static final String NULL_VALUE = "NULL";
    /**
     * Trimmed text being parsed; every tokenizer reads it from m_nParserIndex onward, so it must
     * be set (by ParseSqlString or the copy constructor) before any parse method runs.
     */
    private String m_strSentence;
    /**
     * Last token produced by GetNextToken; BeginParse resets it to null.
     */
    private StringBuilder m_strCurrentToken;
    /**
     * Cursor into m_strSentence shared by all Get* tokenizers, which advance it; the Peek* methods
     * work on a local index and leave it unchanged. Several callers step it back by one so that a
     * separator they have just read is returned again by the next read.
     */
    private int m_nParserIndex;
    /**
     * Operation code: 1 INSERT, 2 DELETE, 3 UPDATE, 4 SELECT, 0 before any parse and -1 after a
     * failed ParseSqlString. It picks the branch in RegenerateSql, Normalize and StripSqlFields
     * and is written to the byte stream as one byte.
     */
    private int m_sqlType;
    /**
     * Words that end an unparenthesised value in GetNextValueToken when they follow a space;
     * compared case-insensitively, so WHERE and where both stop a SET value.
     */
    private String[] m_strReservedWords = {"insert", "update", "delete", "into", "values", "set", "where", "from", "having", "group", "by", "order" };
    /**
     * Column whose value identifies the row: INSERT parsing reads the row id from this column's
     * value, DELETE and UPDATE parsing from a quoted literal after an equals sign that follows
     * this name in the WHERE.
     */
    private String m_strRowIdFieldName;
    /**
     * Column name to raw SQL value text, quotes kept (for example 'abc' or 12), for INSERT and
     * UPDATE. Hashtable rejects null keys and values, and its iteration order is unspecified, so
     * regenerated column order need not match the input.
     */
    private Hashtable<String,String> m_lstFields;
    private String m_strTable;
    /**
     * For DELETE and UPDATE this holds the condition with a leading " WHERE "; for SELECT it holds
     * only the condition text, and RegenerateSelect adds the keyword itself.
     */
    private String m_strWhere;
    private String m_strOrderBy;
    /**
     * Cached row id, filled by the parsers or Deserialize, or lazily by GetRowId.
     */
    private String m_strRowId;
    /**
     * State of the INSERT, UPDATE and DELETE state machines. ParseSqlString sets it to 0 before
     * dispatch, and GetNextValueToken reads it to recognise the final closing parenthesis of an
     * INSERT value list (state 13).
     */
    private int m_status;
    /**
     * Optional per-column type codes set through SetFieldType; GetFieldType reports 0 for columns
     * without an entry.
     */
    private Hashtable<String, Integer> m_lstFieldsType;
    private IMessageHolder m_messages;
    /**
     * Passed to the QueryTable chain before regeneration; when set, the chain's translated join
     * conditions are appended to the WHERE of the rebuilt SELECT.
     */
    private boolean m_bTranslateJoins = false;
    private String m_strGroupBy;
    private String m_strHaving;
    /**
     * Set once the first UNION branch has been moved into m_lstUnionQueries; from then on
     * RegenerateSelect builds the text from those child parsers instead of this instance's own
     * select fields.
     */
    private boolean m_bIsUnionQuery;
    private Vector<SqlParser> m_lstUnionQueries;
    /**
     * Head of a linked chain of QueryTable: each AddTable puts the new table in front and links
     * the previous head as its second table, so the last table parsed is the head.
     */
    private QueryTable m_tableFrom;
    private Vector <QueryField> m_lstSelectFields;
    /**
     * Set when any table name passed to AddTable carried the ##PREF## marker.
     */
    private boolean m_bUsePrefix;
    private boolean m_bDistinct;
    /**
     * When set, RegenerateUnionQuery wraps each branch in parentheses.
     */
    private boolean m_bSurroundUnions = false;
    /**
     * Whether the UNION keyword read last was UNION ALL. It is copied into each branch as that
     * branch is stored, and RegenerateUnionQuery reads the preceding branch's flag to pick the
     * joining keyword.
     */
    private boolean m_bUnionAll = false;

    /** Copy constructor */
    public SqlParser(SqlParser other) {

        // Copies only the modification data: message holder, row-id field name, type, table,
        // WHERE, sentence and the field entries. Field types, the cached row id and all SELECT
        // structure start empty; AddUnionQuery fills the SELECT part afterwards through CopyData.
        m_messages = other.getMessageHolder();

        m_strRowIdFieldName = other.GetRowIdFieldName();
        m_sqlType = other.GetSqlType();

        // Fresh maps are created so later puts or removes on either parser's fields do not show up
        // in the other.
        m_lstFields = new Hashtable<String, String>();
        m_lstFieldsType = new Hashtable<>();

        m_strTable = other.GetTableName();
        m_strWhere = other.GetWhereSentence();

        Hashtable<String, String> other_fields = other.GetFields();

        Enumeration<String> keys = other_fields.keys();
        while (keys.hasMoreElements()) {
            String strKey = keys.nextElement();
            String strValue = other_fields.get(strKey);

            m_lstFields.put(strKey, strValue);
        }

        m_strSentence = other.GetSentence();

        // The new parser starts with no select fields and no FROM table.
        m_lstSelectFields = new Vector<>();
    }

    public SqlParser(String strRowIdFieldName) {
        // Starts an empty parser with type 0 and no message holder, so GetMessage falls back to
        // the English default texts.
        m_strRowIdFieldName = strRowIdFieldName;
        m_sqlType = 0;
        m_lstFields = new Hashtable<>();
        m_lstFieldsType = new Hashtable<>();
        m_lstSelectFields = new Vector<>();
    }

    public SqlParser(String strRowIdFieldName, IMessageHolder pMessages) {
        // Same as the single-argument form, but error texts are looked up through pMessages.
        m_strRowIdFieldName = strRowIdFieldName;
        m_sqlType = 0;
        m_lstFields = new Hashtable<>();
        m_lstFieldsType = new Hashtable<>();
        m_lstSelectFields = new Vector<>();
        m_messages = pMessages;
    }
    

    public String GetRowIdFieldName() {
        return m_strRowIdFieldName;
    }
    
    public void SetRowIdFieldName(String strName) {
        m_strRowIdFieldName = strName;
    }
    
    public String GetWhereSentence() {
        return m_strWhere;
    }

    public IMessageHolder getMessageHolder(){
        return this.m_messages;
    }
    
    public void SetWhereSentence(CharSequence strWhere){
        // For DELETE and UPDATE the text is expected to carry its own leading WHERE keyword, since
        // RegenerateUpdate and RegenerateDelete append it unchanged.
        m_strWhere = strWhere.toString();
    }
    
    public String GetRowId() {

        // Returns the cached row id when it is set. Otherwise it takes the row-id column's value
        // from the field map with every single quote removed, or failing that the text between the
        // first two single quotes of the WHERE. A value found is cached. When nothing is found,
        // the cached value, possibly null or empty, is returned unchanged.
        if(!TextUtils.isEmpty(m_strRowId)) {
            return m_strRowId;
        }

        String strAux=null;

        if(m_lstFields.containsKey(m_strRowIdFieldName)) {
            strAux = m_lstFields.get(m_strRowIdFieldName);
        }

        if (TextUtils.isEmpty(strAux)) {
            strAux = GetWhereSentence();

            if(!TextUtils.isEmpty(strAux)) {
                // With no quote indexOf gives -1, so nPos becomes 0 and the nPos > 0 test skips
                // the search; a WHERE with a single quote also yields null. Example: " WHERE
                // ID='A7'" gives nPos just past the first quote and nEnd at the second, so A7.
                int nPos = strAux.indexOf("'");
                nPos++;
                int nEnd = nPos > 0 ? strAux.indexOf("'", nPos) : -1;
                strAux = nEnd >= 0 ? strAux.substring(nPos, nEnd) : null;
            }
        }
        else {
            // A field value of 'A7' becomes A7; quotes inside the value are removed as well, so
            // 'O''Hara' becomes OHara.
            strAux = StringUtils.removeChars(strAux, "'");
        }

        if(!TextUtils.isEmpty(strAux)) {
            m_strRowId = strAux;
        }

        return m_strRowId;
    }
    
    public Hashtable<String, String> GetFields() {
        return m_lstFields;
    }
    
    public int GetSqlType() {
        return m_sqlType;
    }
    
    public void SetSqlType(int pSqlType) {
        m_sqlType = pSqlType;
    }
    
    public String GetTableName() {
        return m_strTable;
    }
    
    public void SetTableName(String pTableName) {
        m_strTable = pTableName;
    }
    
    public boolean getTranslateJoins(){
        return this.m_bTranslateJoins;
    }
    
    public void setTranslateJoins(boolean bTranslateJoins) {
        this.m_bTranslateJoins = bTranslateJoins;
    }

    public boolean getSurroundUnions(){
        return this.m_bSurroundUnions;
    }

    public void setSurroundUnions(boolean bSurroundUnions) {
        this.m_bSurroundUnions = bSurroundUnions;
    }
    
    public String GetSentence() {
        return m_strSentence;
    }
    
    public boolean getIsUnionQuery(){
        return this.m_bIsUnionQuery;
    }
    
    /** bForceInsert true to overwrite fields that are already in the operation fields.*/
    public boolean AddFields(SqlParser source, boolean bForceInsert) throws ReplicationException {
        
        // Copies each source field into this map: with bForceInsert false an existing key keeps
        // its value, with true it is overwritten. Any exception, such as a null value rejected by
        // Hashtable, is rethrown as a ReplicationException with a data error code, so a true
        // return means every field was handled.
        try {
            Enumeration<String> fields = source.GetFields().keys();
            while(fields.hasMoreElements()) {
                String strFieldName = fields.nextElement();
                String strFieldValue = source.GetFields().get(strFieldName);
                
                // Equivalent to bForceInsert || key absent.
                if((!bForceInsert && !this.m_lstFields.containsKey(strFieldName)) || bForceInsert) {
                    this.SetFieldValue(strFieldName, strFieldValue);
                }
            }
            
        }
        catch(Exception ex) {
            throw new ReplicationException(ReplicationErrorCodes.RPLR_DATA_ERROR, ex.getMessage(), GetMessage("SYS_MSG_SQL_ADDFIELDERROR", "Error adding fields to the operation."));
        }
        return true;
    }

    public byte[] Serialize() throws IOException {
        // Writes the marker bytes 'J','L' and the type as one byte. Next come table, row id and
        // WHERE through StringUtils.SerializeString, then a little-endian int field count. Each
        // field follows as its name and value, one byte per char, each ending in a zero byte. The
        // cast to byte keeps only the low 8 bits of each char, and an empty value writes just its
        // terminator.
        LittleEndianDataOutputStream lstBytes = new LittleEndianDataOutputStream();

        lstBytes.writeByte('J');
        lstBytes.writeByte('L');
        lstBytes.writeByte((byte)m_sqlType);

        /* NOMBRE DE LA TABLA MODIFICADA. NULL TERMINATED.*/
        StringUtils.SerializeString(m_strTable, lstBytes);

        /* SERIALIZAR EL ROWID */
        StringUtils.SerializeString(m_strRowId, lstBytes);

        /* LA SENTENCIA WHERE */
        StringUtils.SerializeString(m_strWhere, lstBytes);

        /* SERIALIZAR EL NUMERO DE CAMPOS */
        Enumeration<String> lstKeys = m_lstFields.keys();
        // The count goes before the pairs so Deserialize knows how many to read; an empty map
        // writes 0 and no pairs.
        int nNumberFields = this.m_lstFields.size();
        lstBytes.writeInt(nNumberFields);

        /* SERIALIZAR LOS CAMPOS QUE SON MODIFICADOS EN LA LISTA */
        while(lstKeys.hasMoreElements()) {

            /* SERIALIZAR EL NOMBRE DE CAMPO Y VALOR */
            String strKey = lstKeys.nextElement();
            String strValue = m_lstFields.get(strKey);

            /* ESCRIBIR EL NOMBRE DEL CAMPO */
            for(int i=0; i<strKey.length(); i++)
                lstBytes.writeByte((byte)strKey.charAt(i));
            /* NULL TERMINAL*/
            lstBytes.writeByte(0);

            /* ESCRIBIR EL VALOR DEL CAMPO */
            if(!TextUtils.isEmpty(strValue)) {
                for(int i=0; i<strValue.length(); i++)
                    lstBytes.writeByte((byte)strValue.charAt(i));
            }
            /* NULL TERMINAL */
            lstBytes.writeByte(0);
        }

        byte[] arBytes = lstBytes.toByteArray();
        return  arBytes;
    }

    public boolean Deserialize(byte[] arData) throws java.io.IOException {
        /* INICIAR EL PARSER */
        BeginParse();

        if (arData == null)
            throw new java.io.IOException("Error de datos. El buffer de origen es nulo.");

        /* COMPROBAR EL TAMAÑO MINIMO DE BUFFER */
        if(arData.length < 22) return false;

        java.io.ByteArrayInputStream lstBytes = new java.io.ByteArrayInputStream(arData);
        LittleEndianDataInputStream dis = new LittleEndianDataInputStream(lstBytes);

        /* COMPROBAR LA CABECERA DE LA OPERACION */
        if('J' != dis.readByte()) return false;
        if('L' != dis.readByte()) return false;

        /* COMPROBAR EL TIPO DE OPERACION */
        this.m_sqlType = dis.readByte();

        /* OBTENER EL NOMBRE DE LA TABLA, TODOS LOS CARACTERES DEBEN
           SER MENORES DE 0x7f */
        int nTableLen = dis.readInt();
        this.m_strTable="";

        byte btAux;
        do {
            btAux = dis.readByte();
            // Each byte is widened to a char; the table name is always read up to its terminator,
            // even when its stated length is 0.
            if(btAux != 0) this.m_strTable += (char)btAux;
        } while(btAux!=0);

        if(nTableLen !=this.m_strTable.length())return false;

        int nRowIdLen = dis.readInt();
        m_strRowId="";

        // For a zero length only the terminator byte is consumed, so an empty row id is the int 0
        // followed by one zero byte.
        if (nRowIdLen>0) {
            do  {
                btAux = dis.readByte();
                if(btAux != 0) m_strRowId += (char)btAux;
            } while(btAux!=0);
        }
        else {
            btAux = dis.readByte();
        }

        if(nRowIdLen !=this.m_strRowId.length())return false;

        int nWhereLen = dis.readInt();
        this.m_strWhere="";

        if (nWhereLen>0) {
            do {
                btAux = dis.readByte();
                if(btAux != 0) m_strWhere += (char)btAux;
            } while(btAux!=0);
        }
        else {
            btAux = dis.readByte();
        }

        if(nWhereLen !=this.m_strWhere.length())return false;

        /* OBTENER EL NUMERO DE CAMPOS */
        int nFields = dis.readInt();

        /* LEER LOS CAMPOS ALMACENADOS */
        for(int i=0; i<nFields; i++){
            // Each pair is two zero-terminated strings; a value written empty reads back as ""
            // rather than null, so Hashtable accepts it.
            String strKey="";
            do {
                btAux = dis.readByte();
                if(btAux != 0) strKey += (char)btAux;
            } while(btAux!=0);

            String strValue="";
            do {
                btAux = dis.readByte();
                if(btAux != 0) strValue += (char)btAux;
            } while(btAux!=0);

            this.m_lstFields.put(strKey, strValue);
        }

        // No row id came in the stream, so it is derived from the fields or WHERE; GetRowId treats
        // the "" set above as absent.
        if(TextUtils.isEmpty(this.m_strRowId)) {
            this.m_strRowId = GetRowId();
        }

        return true;
    }

    /**
     * Resets cursor, table, WHERE (to "" so the parsers can append to it) and row id, and replaces
     * the field map. Type, status and SELECT state are left as they are.
     */
    private void BeginParse(){
        m_nParserIndex = 0;
        m_strCurrentToken = null;
        m_lstFields = new Hashtable<>();
        m_strTable = null;
        m_strWhere = "";
        m_strRowId = null;
    }

    public boolean FieldExists(String strFieldName){
        return m_lstFields.containsKey(strFieldName);
    }

    public String GetFieldValue(String strFieldName){

        // Hashtable holds no null values, so a null result always means the column is absent.
        if(!m_lstFields.containsKey(strFieldName)) {
            return null;
        }

        return m_lstFields.get(strFieldName);
    }

    private String GetNextSpacedToken() {

        // Reads tokens with GetNextToken and discards whitespace tokens, returning the first other
        // one. At the end of the sentence it returns the last token read, which may be whitespace,
        // or null when the cursor was already at the end.
        String strToken = null;
        while(m_nParserIndex< m_strSentence.length()) {
            strToken  = GetNextToken();
            if(strToken.compareTo(" ")==0 ||
                strToken.compareTo("\t")==0 ||
                strToken.compareTo("\n")==0 ||
                strToken.compareTo("\r")==0)
            {
                // IGNORAR LOS ESPACIOS
            }
            else {
                break;
            }
        }
        return strToken;
    }

    private String GetNextToken() {

        // Returns the next token from the cursor: a single separator character, a run of
        // non-separator characters, or a single-quoted literal including its quotes. Quoted text
        // is not split at separators. Example: name='O''Hara' reads as name, then =, then
        // 'O''Hara' with the doubled quote kept as two characters. A literal still open at the
        // end, or a lone quote, throws IllegalArgumentException.
        StringBuilder strToken = new StringBuilder();
        boolean bDelimited = false;

        while(m_nParserIndex<m_strSentence.length()) {
            char c = m_strSentence.charAt(m_nParserIndex);
            m_nParserIndex++;

            if(c=='\'') {
                if(!bDelimited) {
                    bDelimited = true;
                }
                else {
                    // MANEJAR LAS DOBLES COMILLAS (ENCODE DE UNA)
                    if(m_nParserIndex>m_strSentence.length())
                        throw new IllegalArgumentException(GetMessage("SYS_MSG_SQL_SYNTAXERROR", "Syntax error in SQL Sentence."));

                    // TERMINAR LA CADENA
                    if (m_nParserIndex >= m_strSentence.length()) {
                        strToken.append(c);
                        break;
                    }

                    // A quote not followed by another quote closes the literal.
                    if(m_strSentence.charAt(m_nParserIndex) != '\'') {
                        strToken.append(c);
                        break;
                    }

                    strToken.append(c);
                    // Skips the second quote of a doubled pair so it is not taken as the closing
                    // quote; the append below adds the current quote again, so the pair stays as
                    // ''.
                    m_nParserIndex++;
                }
            }
            else if(!bDelimited && IsSeparator(c)) {
                if(strToken.length()>0) {

                    // CONJUNTA TODOS LOS CARACTERES ENCONTRADOS
                    m_nParserIndex--;
                    m_strCurrentToken = strToken;
                    return strToken.toString();
                }
                else {
                    // EL PROPIO SEPARADOR
                    m_strCurrentToken = new StringBuilder(1).append(c);
                    return m_strCurrentToken.toString();
                }
            }

            strToken.append(c);

        } // LEER LA CADENA

        if (bDelimited) {
            if (strToken.length() < 2)
                throw new IllegalArgumentException(GetMessage("SYS_MSG_SQL_INCOMPLETETOKEN", "Syntax Error. String token incomplete."));
            if (strToken.charAt(strToken.length() - 1) != '\'')
                throw new IllegalArgumentException(GetMessage("SYS_MSG_SQL_INCOMPLETETOKEN", "Syntax Error. String token incomplete."));
        }

        m_strCurrentToken = strToken;
        return strToken.toString();

    }

    private String GetNextValueToken() {

        // Reads one value expression of a SET or VALUES list, starting at the next non-space token
        // and appending raw tokens, spaces included. Parentheses are counted so commas inside
        // calls stay in the value, e.g. coalesce(a, b) is one value. Reading stops at a depth-0
        // comma, or a space followed by a comma or reserved word; that comma or space is pushed
        // back for the caller.
        int nLevel = 0;
        String strToken = GetNextSpacedToken();

        if(strToken.equals("("))
            nLevel++;

        while(m_nParserIndex<m_strSentence.length()) {
            String strAux = GetNextToken();

            if(strAux.compareTo("(")==0)
                nLevel++;
            else if(strAux.compareTo(")")==0) {

                /* ES UN VALOR ENCERRADO ENTRE PARENTESIS */
                if(m_nParserIndex==m_strSentence.length() && m_status == 13) {
                    m_nParserIndex--;
                    return strToken;
                }

                nLevel--;
                // A ')' with no matching '(' in this value throws a syntax error.
                if(nLevel<0)
                    throw new IllegalArgumentException(GetMessage("SYS_MSG_SQL_SYNTAXERROR", "Syntax error in SQL Sentence."));
            }

            if(strAux.compareTo(" ")==0 && nLevel == 0 ){

                // A depth-0 space ends the value only when the next non-space token is a comma or
                // reserved word, so in SET a = b + 1 WHERE ... the value is b + 1.
                String strAux1 = PeekNextSpacedToken();
                if(strAux1.equals(",") || IsReservedWord(strAux1)) {
                    m_nParserIndex--;
                    break;
                }
            }

            if(strAux.compareTo(",")==0 && nLevel == 0) {
                m_nParserIndex--;
                break;
            }

            strToken += strAux;
        }
        return strToken;
    }

    private boolean IsReservedWord(String strWord) {
        for(String str : m_strReservedWords) {
            if(str.compareToIgnoreCase(strWord) == 0) {
                return true;
            }
        }
        return false;
    }

    private String PeekNextSpacedToken(){

        // Same as GetNextSpacedToken but on a local index, moved by each token's length, so the
        // shared cursor stays where it was.
        String strToken = null;
        int nindex = m_nParserIndex;
        while(nindex< m_strSentence.length()){
            strToken = PeekNextToken(nindex);
            nindex += strToken.length();
            if(!strToken.equals(" ") && !strToken.equals("\t") && !strToken.equals("\n") && !strToken.equals("\r")) {
                break;
            }
            else {
                // IGNORAR LOS ESPACIOS
            }
        }

        return strToken;
    }

    private String PeekNextToken(int nindex) {
        // Tokenizes like GetNextToken from the given index without moving the cursor, but also
        // accepts double quotes as literal delimiters, closing only on the quote character that
        // opened. Returns EMPTY when the index is at or past the end.
        String strToken = EMPTY;
        boolean bDelimited = false;
        char cTokEnd = ' ';

        while(nindex< m_strSentence.length()) {
            char c = m_strSentence.charAt(nindex++);

            if(c=='\'' || c == '"') {
                if(!bDelimited) {
                    bDelimited = true;
                    cTokEnd = c;
                }
                else {
                    // MANEJAR LAS DOBLES COMILLAS (ENCODE DE UNA)
                    if(nindex>m_strSentence.length()) throw new IllegalArgumentException(GetMessage("SYS_MSG_SQL_SYNTAXERROR", "Syntax error in SQL Sentence."));

                    // TERMINAR LA CADENA
                    if (nindex >= m_strSentence.length()) {
                        strToken += c;
                        break;
                    }

                    if(m_strSentence.charAt(nindex) != cTokEnd) {
                        strToken += c;
                        break;
                    }

                    strToken += c;
                    nindex++;
                }
            }
            else if(!bDelimited && IsSeparator(c)) {
                if(strToken.length()>0) {

                    // CONJUNTA TODOS LOS CARACTERES ENCONTRADOS
                    return strToken;
                }
                else {
                    // EL PROPIO SEPARADOR
                    return EMPTY + c;
                }
            }

            strToken += c;

        }

        if (bDelimited) {
            if (strToken.length() < 2) throw new IllegalArgumentException(GetMessage("SYS_MSG_SQL_INCOMPLETETOKEN", "Syntax Error. String token incomplete."));
            if(strToken.charAt(strToken.length() - 1) != cTokEnd) throw new IllegalArgumentException(GetMessage("SYS_MSG_SQL_INCOMPLETETOKEN", "Syntax Error. String token incomplete."));
        }

        return strToken;
    }

    /**
     *
     * @param strValue - value to check
     * @return true if the value is a formula, or false otherwise.
     */
    private static boolean IsFormula(String strValue) {

        /* Values String can be single quoted! is there a better way? */
        if (EMPTY.equals(strValue)) return false;

        // A value counts as a formula when it is at least two characters, not wrapped in single
        // quotes (character code 39), and contains any of + - * / | &. Examples: qty+1 and -5 are
        // formulas, '5-3' is not because it is quoted, and 7 is not.
        if(strValue.length() < 2) return false;

        /* Verify the quotes */
        if (((int)strValue.charAt(0) == 39) && ((int)strValue.charAt(strValue.length()-1) == 39))
            return false;

        if(strValue.contains("+") || strValue.contains("-") || strValue.contains("*") || strValue.contains("/") || strValue.contains("|") || strValue.contains("&"))
            return true;

        return false;
    }

    public boolean Normalize(boolean bUseRowId){
        // Renames the row-id column between the configured name and ROWID. With bUseRowId true, a
        // field named after the configured column becomes ROWID, the WHERE uses ROWID, and the
        // configured name itself becomes ROWID. With false, a ROWID field gets the configured
        // name. A parser already configured with ROWID returns at once.
        String strNormalRowIdName = bUseRowId ? "ROWID" : m_strRowIdFieldName;

        /* NORMALIZED COLUMN NAME.*/
        String strColumnName = bUseRowId ? m_strRowIdFieldName : "ROWID";

        //Si está sobre las tablas nativas no modificamos los nombres de columnas.
        if (m_strRowIdFieldName.compareTo("ROWID")==0) return true;

        /* CHANGE FIELD NAME TO NORMALIZED ONE */
        switch(this.m_sqlType) {
            case 1: /* INSERT */
                if(this.m_lstFields.containsKey(strColumnName)){
                    String value = this.m_lstFields.get(strColumnName);
                    this.m_lstFields.remove(strColumnName);
                    this.m_lstFields.put(strNormalRowIdName, value);
                }
                break;
            case 2: /* DELETE */
            case 3: /* UPDATE */
                /* CHANGE GET UPDATE NAME TO ROWID */
                String strWhere =this.m_strWhere;
                // A non-empty WHERE is replaced whole by one equality on the row id. Example:
                // configured name ID, bUseRowId true and " WHERE ID='A7' AND x=1" give " WHERE
                // ROWID='A7'". A null row id is formatted as the text null.
                if(!EMPTY.equals(strWhere)) {
                    /* ONLY USE ROWID AS CONDITION */
                    String strNewWhere = String.format(" WHERE %s='%s'", strNormalRowIdName, this.GetRowId());

                    this.SetWhereSentence(strNewWhere);
                }

                break;
        }
        this.m_strRowIdFieldName = strNormalRowIdName;
        return true;
    }

    private boolean ParseInsertStatement() {
        // State machine over INSERT INTO table (cols) VALUES (vals): states 6 to 14 each consume
        // one token, with 9/10 and 13/14 looping on commas and state 1 marking the final ')'.
        // Names and values are then paired by position. A count mismatch fails, and tokenizer
        // exceptions are printed and reported as false.
        if(m_status != 0) return false;

        try {
            m_status = 6;

            Vector<String> lstFieldNames = null;
            Vector<String> lstValues = null;

            while(m_nParserIndex<m_strSentence.length()) {

                switch(m_status) {
                    case 6:            /* INTO */
                        if(GetNextSpacedToken().compareToIgnoreCase("into") !=0)
                            return false;
                        m_status = 7;
                        break;

                    case 7:            /* TABLA */
                        m_strTable = GetNextSpacedToken();
                        m_status = 8;
                        break;

                    case 8:            /* INICIO DE LA LISTA DE CAMPOS */
                        if(GetNextSpacedToken().compareTo("(")!=0)
                            return false;
                        m_status = 9;
                        lstFieldNames = new Vector<>();
                        lstValues = new Vector<>();
                        break;

                    case 9:           /* CAMPO */
                        String strNameToken = GetNextSpacedToken();
                        if(strNameToken.compareTo(",")==0)
                            return false;
                        lstFieldNames.addElement(strNameToken.trim());
                        m_status = 10;
                        break;

                    case 10:
                        strNameToken = GetNextSpacedToken();
                        // INCLUIR MAS CAMPOS
                        if(strNameToken.compareTo(",")==0)
                            m_status = 9;
                            // INCLUIR EL VALOR DE LOS CAMPOS
                        else if(strNameToken.compareTo(")")==0)
                            m_status = 11;
                        else return false;
                        break;

                    case 11:           /* VALUES */

                        if(GetNextSpacedToken().compareToIgnoreCase("values") !=0)
                            return false;
                        m_status = 12;
                        break;

                    case 12:           /* INICIO DE LA LISTA DE VALORES */
                        if(GetNextSpacedToken().compareTo("(")!=0)
                            return false;
                        m_status = 13;
                        break;

                    case 13:           /* VALOR */
                        String strValue = GetNextValueToken();
                        // UN VALOR NO PUEDE EMPEZAR POR UNA COMA
                        if(strValue.compareTo(",") == 0)return false;
                        lstValues.addElement(strValue.trim());
                        m_status = 14;
                        break;

                    case 14:
                        strNameToken = GetNextSpacedToken();
                        // INCLUIR MAS VALORES
                        if(strNameToken.compareTo(",")==0)
                            m_status = 13;
                            // FIN DE LA SENTENCIA
                        else if(strNameToken.compareTo(")")==0)
                            m_status = 1;
                        else return false;
                        break;
                    default:
                        // Any token after the closing ')' reaches here in state 1 and fails the
                        // parse.
                        return false;
                }

            }

            if(lstFieldNames.size()!=lstValues.size()) {
                return false;
            }
            // MARCAR LA ROWID SI EXISTE
            for(int i = 0; i<lstFieldNames.size(); i++) {
                String strName = lstFieldNames.elementAt(i);
                String strValue = lstValues.elementAt(i);

                // For the row-id column, a quoted value is stored unquoted as the row id, NULL
                // clears both the row id and the value, and any other value is used as written.
                if (!TextUtils.isEmpty(m_strRowIdFieldName) && strName.compareTo(m_strRowIdFieldName) == 0) {
                    if (strValue.charAt(0) == '\'' && strValue.charAt(strValue.length() - 1) == '\'') {
                        m_strRowId = strValue.substring(1, strValue.length() - 1);
                    } else if (strValue.compareToIgnoreCase(NULL_VALUE) == 0) {
                        m_strRowId = null;
                        strValue = null;
                    } else {
                        m_strRowId = strValue;
                    }
                }

            // The pair goes into the field map unless StringUtils.IsEmptyString reports the value
            // empty.
            if(!StringUtils.IsEmptyString(strValue))
                    m_lstFields.put(strName, strValue);
            }

            this.m_sqlType = 1;

        }
        catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    private boolean ParserDeleteStatement() {
        // Accepts DELETE FROM table WHERE cond through states 2 to 5. If the sentence ends right
        // after the table name the parse still succeeds with an empty WHERE; any token other than
        // WHERE there fails. Everything after WHERE is appended raw and then prefixed with " WHERE
        // ".
        if(m_status != 0) return false;

        try {
            this.m_status = 2;

            boolean bRowIdFieldSeen = false;
            boolean bRowIdEqualsSeen = false;

            while(m_nParserIndex<m_strSentence.length()) {
                switch(m_status) {
                    case 2:            /* FROM */
                        if(GetNextSpacedToken().compareToIgnoreCase("from") !=0)
                            return false;
                        m_status = 3;
                        break;

                    case 3:            /* TABLA */
                        m_strTable = GetNextSpacedToken();
                        m_status = 4;
                        break;

                    case 4:            /* WHERE */
                        if(GetNextSpacedToken().compareToIgnoreCase("where") !=0)
                            return false;
                        m_strWhere="";
                        m_status = 5;
                        break;

                    case 5:            /* CONDICION */
                        // Raw tokens, not spaced ones, are read so the condition keeps its
                        // spacing. Once the row-id column and then an '=' have been seen, each
                        // later quoted token longer than two characters replaces m_strRowId, so
                        // the last one wins; e.g. ID='A7' gives A7.
                        String strToken = GetNextToken();
                        if(strToken.compareTo(m_strRowIdFieldName)==0) {
                            bRowIdFieldSeen = true;
                        }

                        if(bRowIdFieldSeen && strToken.compareTo("=")==0) {
                            bRowIdEqualsSeen = true;
                        }

                        if(bRowIdEqualsSeen && strToken.length()>2) {
                            if(strToken.charAt(0)  == '\'' &&
                                    strToken.charAt(strToken.length()-1)  == '\'') {
                                m_strRowId = strToken.substring(1, strToken.length()-1);
                            }
                        }

                        m_strWhere += strToken;
                        break;
                    default:
                        return false;
                }

            }

            if(!EMPTY.equals(m_strWhere)) {
                m_strWhere = " WHERE " + m_strWhere;
            }

            this.m_sqlType = 2;

        }
        catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    private boolean ParseUpdateStatement() {
        // Accepts UPDATE table SET col = value [, col = value]... [WHERE cond] through states 15
        // to 22. State 19 reads each value with GetNextValueToken and state 20 chooses between
        // another assignment and WHERE. Values are stored raw, so SET a = 'x', b = b + 1 maps a to
        // 'x' and b to b + 1.
        if (this.m_status != 0) return false;

        try {
            m_status = 15;
            String strFieldName = null;

            boolean bRowIdFieldSeen = false;
            boolean bRowIdEqualsSeen = false;

            while (m_nParserIndex < m_strSentence.length()) {
                switch (m_status) {
                    case 15:            /* TABLA */
                        m_strTable = GetNextSpacedToken();
                        m_status = 16;
                        break;

                    case 16:            /* SET */
                        if (GetNextSpacedToken().compareToIgnoreCase("set") != 0)
                            return false;
                        m_status = 17;
                        break;

                    case 17:            /* NOMBRE DEL CAMPO */
                        strFieldName = GetNextSpacedToken();
                        m_status = 18;
                        break;

                    case 18:            /* = */
                        if (GetNextSpacedToken().compareTo("=") != 0)
                            return false;
                        m_status = 19;
                        break;

                    case 19:            /* VALOR DEL CAMPO */
                        String strFieldValue = GetNextValueToken();

                        m_lstFields.put(strFieldName, strFieldValue);

                        m_status = 20;
                        break;

                    case 20:
                        String strToken = GetNextSpacedToken();
                        // INCLUIR MAS CAMPOS?
                        if (strToken.compareToIgnoreCase("where") == 0)
                            m_status = 22;
                            // INCLUIR EL VALOR DE LOS CAMPOS?
                        else if (strToken.compareTo(",") == 0) {
                            m_status = 17;
                            strFieldName = null;
                        } else return false;
                        break;

                    case 21:            /* WHERE */
                        if (GetNextSpacedToken().compareToIgnoreCase("where") != 0)
                            return false;
                        m_status = 22;
                        break;

                    case 22:            /* CONDICION */
                        String strConditionToken = GetNextToken();
                        // Same row-id capture as in the DELETE parser: after the row-id column and
                        // '=', each quoted token longer than two characters becomes the row id.
                        if (strConditionToken.compareTo(m_strRowIdFieldName) == 0) {
                            bRowIdFieldSeen = true;
                        }

                        if (bRowIdFieldSeen && strConditionToken.compareTo("=") == 0) {
                            bRowIdEqualsSeen = true;
                        }

                        if (bRowIdEqualsSeen && strConditionToken.length() > 2) {
                            // OBTENER LA CADENA ENCERRADA ENTRE COMILLAS SIMPLES
                            if (strConditionToken.charAt(0) == '\'' && strConditionToken.charAt(strConditionToken.length() - 1) == '\'') {
                                m_strRowId = strConditionToken.substring(1, strConditionToken.length() - 1);
                            }
                        }

                        m_strWhere += strConditionToken;
                        break;

                    default:
                        return false;
                }
            }

            if (!EMPTY.equals(m_strWhere)) {
                m_strWhere = " WHERE " + m_strWhere;
            }

            this.m_sqlType = 3;
            // A sentence ending right after '=' leaves state 19 and fails; ending after a value
            // (state 20) succeeds with no WHERE.
            if (m_status == 19)
                return false;

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    public int ParseSqlString(String strSqlString) {

        boolean bParsed = false;
        // Trims and stores the sentence and resets state. It then reads leading '(' tokens,
        // counting them, and dispatches on the first other token case-insensitively. Returns the
        // type code 1 to 4, or -1 for an unknown keyword, a failed parse, or too few ')' tokens
        // directly after the statement.
        m_strSentence = strSqlString.trim();

        /* INICIAR EL PARSER */
        BeginParse();

        /* MANEJAR LOS PARENTESIS */
        int nParentesis = 0;
        boolean bContinue;

        String action;
        do
        {
            bContinue = false;
            action = GetNextToken();
            // GetNextToken does not skip spaces, so a space between a leading '(' and the keyword
            // makes the action a space and the sentence is rejected.
            if(action.compareTo("(")==0){
                nParentesis++;
                bContinue = true;
            }
        } while(bContinue);

        this.m_status = 0;
        String strNormalizedAction = action.toLowerCase();

        if (strNormalizedAction.compareTo("insert") == 0) {
            bParsed = ParseInsertStatement();
        }
        else if (strNormalizedAction.compareTo("update") == 0) {
            bParsed = ParseUpdateStatement();
        }
        else if (strNormalizedAction.compareTo("delete") == 0) {
            bParsed = ParserDeleteStatement();
        }
        else if (strNormalizedAction.equals("select")) {
            bParsed = ParseSelectStatement();
        }
        else {
            m_sqlType = -1;
            return -1;
        }

        if (!bParsed) {
            m_sqlType = -1;
            return -1;
        }

        // Each wrapping '(' must be matched by a ')' token read straight after the statement, with
        // no spaces between them.
        if (nParentesis > 0) {
            do {
                bContinue = false;
                action = GetNextToken();
                if (action.compareTo(")") == 0) {
                    --nParentesis;
                    bContinue = true;
                }
            } while(bContinue);

            if (nParentesis > 0) {
                m_sqlType = -1;
                return -1;
            }
        }

        return m_sqlType;
    }

    /**
     * Reconstruir una sentencia DELETE
     */

    @Nullable
    private String RegenerateDelete() {
        // Builds DELETE FROM table followed by the stored WHERE, which carries its own leading "
        // WHERE ". Example: DELETE FROM t  WHERE ID='A7', with two spaces before WHERE. Returns
        // null when there is no table.
        StringBuilder strSentence = new StringBuilder();
        if (TextUtils.isEmpty(this.m_strTable))
            return null;

        strSentence
                .append("DELETE FROM ")
                .append(m_strTable)
                .append(" ")
                .append(m_strWhere);

        return strSentence.toString();
    }

    /**
     * Reconstruir una sentencia INSERT
     */
    @Nullable
    private String RegenerateInsert() {
        // Names and values are appended in the same single pass over the map, so they stay aligned
        // even though Hashtable order is unspecified. Values are written raw, quotes as parsed.
        // Keys with an empty name are skipped, and no fields or only empty names give null.
        // Example: {qty=3, ID='A7'} gives INSERT INTO t (qty,ID) VALUES (3,'A7') or the reverse
        // order.
        StringBuilder strNames = new StringBuilder();
        StringBuilder strValues = new StringBuilder();

        if(m_lstFields.size() == 0)return null;

        Enumeration<String> e = m_lstFields.keys();
        //iterate through Hashtable keys Enumeration
        while(e.hasMoreElements()) {
            String strKey = e.nextElement();
            String strValue = m_lstFields.get(strKey);

            /* CAMPOS VACIOS SON OMITIDOS */
            if(!EMPTY.equals(strKey)) {

                if(strNames.length()> 0) {
                    strNames.append(",");
                    strValues.append(",");
                }

                strNames.append(strKey);
                strValues.append(strValue);
            }
        }

        if(strNames.length() == 0) return null;

        String strSentence = String.format("INSERT INTO %s (%s) VALUES (%s)",
                m_strTable, strNames.toString(), strValues.toString());

        return strSentence;
    }

    private boolean ParseSelectStatement() {
        // Re-tokenizes from the start with GetNextSqlToken, since ParseSqlString already consumed
        // the keyword. nStatus drives the clauses: 0 start, 1 select list, 2 FROM and joins
        // (nSubSelect holds the join sub-state), 3 WHERE, 4 ORDER, 5 UNION, 6 UNION ALL, 7 GROUP,
        // 8 group-by list, 9 order-by list, 10 HAVING. Tables go to AddTable, columns to AddField,
        // and clause texts to the m_str fields. Reaching the end without a rejected token returns
        // true with type 4.
        m_nParserIndex = 0;
        //La primer tabla no necesita JOIN
        eJoinType joinType = eJoinType.eLeftJoin;
        int nSentenceLength = m_strSentence.length();
        String strTableName = EMPTY;
        // Alias del campo o de la tabla en curso
        String strAlias = EMPTY;
        String strCondition = EMPTY;
        StringBuilder strToken = new StringBuilder();
        String strFieldName = EMPTY;
        boolean bHasTable = false;
        int nStatus = 0;
        int nSubSelect = 0;
        int nParentesis = 0;
        // Parentesis abiertos antes del SELECT
        int nOpenParentesis = 0;
        int nTableParentesis = 0;
        int nOnParentesis = 0;
        boolean bOnContieneParentesis = false;
        boolean bHasName = false;
        // Se ha leido un AS en el campo o un alias en la tabla
        boolean bUsesAs = false;

        while(m_nParserIndex < nSentenceLength) {
            String aToken = GetNextSqlToken();
            switch(nStatus) {
                case 0: { // INICIO
                    // Skips separators and '(' and waits for SELECT, UNION or ORDER; any other
                    // word fails. ORDER here comes after a closed parenthesised branch, and first
                    // stores the current branch when a UNION is in progress.
                    if(IsSeparator(aToken))
                        continue;
                    if(aToken.equals("(")) {
                        nOpenParentesis++;
                        continue;
                    }
                    String strLowerToken = aToken.toLowerCase();
                    if(strLowerToken.equals("union")) {
                        nStatus = 5;
                        continue;
                    }
                    if(strLowerToken.equals("order")) {
                        if(getIsUnionQuery())
                            AddUnionQuery();
                        strToken.setLength(0);
                        nParentesis = 0;
                        nStatus = 4;
                        continue;
                    }
                    if(!strLowerToken.equals("select"))
                        return false;
                    strAlias = EMPTY;
                    strToken.setLength(0);
                    strFieldName = EMPTY;
                    nStatus = 1;
                    nParentesis = 0;
                    break;
                }
                case 1: // CAMPOS
                    // Collects select-list tokens into strToken. IsSeparator(String) includes ','
                    // and whitespace, so these tokens are appended and skipped, except a ',' at
                    // depth 0, which ends the field. AS, FROM and DISTINCT are kept out of the
                    // text only at depth 0. Example: SELECT a.x AS y, count(b) FROM t yields
                    // fields a.x with alias y, then count(b).
                    if(!aToken.equals(",") || ((aToken.equals(",") && nParentesis > 0) )) {

                        if(!aToken.equalsIgnoreCase("as") && !aToken.equalsIgnoreCase("from") && !aToken.equalsIgnoreCase("distinct") || nParentesis > 0) {
                            strToken.append(aToken);
                        }

                        // LOS SEPARADORES SOLO SE ACUMULAN EN EL TOKEN
                        if(IsSeparator(aToken))
                            continue;
                    }
                    // Parentheses are only counted; the text is already appended above, so
                    // function arguments and their commas stay inside the field.
                    if(aToken.equals("(")) {
                        nParentesis++;
                    }
                    if(aToken.equals(")")) {
                        nParentesis--;
                        if(nParentesis < 0)
                            return false;
                    }

                    if(nParentesis == 0) {
                        if(aToken.equals(",")) {
                            if(!bHasName)
                                return false;
                            // Without AS, the whole gathered text is the field, so an expression
                            // such as a + b is kept whole.
                            if(!bUsesAs) {
                                //Tomamos el token actual como campo
                                strFieldName = strToken.toString().trim();
                            }
                            //Guardamos el campo
                            AddField(strFieldName, strAlias);

                            strAlias = EMPTY;
                            strToken.setLength(0);
                            strFieldName = EMPTY;
                            break;
                        }
                        if(aToken.equalsIgnoreCase("distinct")) {
                            m_bDistinct = true;
                            strToken.setLength(0);
                            continue;
                        }
                        // FROM stores any pending field and moves to table parsing; a list ending
                        // in a bare FROM, or SELECT DISTINCT FROM, adds no field.
                        if(aToken.equalsIgnoreCase("from")) {
                            if(bHasName) {
                                if(!bUsesAs) {
                                    //Tomamos el token actual como campo
                                    strFieldName = strToken.toString().trim();
                                }
                                //Guardamos el campo
                                AddField(strFieldName, strAlias);
                                strToken.setLength(0);
                                strAlias = EMPTY;
                                strFieldName = EMPTY;
                                bHasName = false;
                            }
                            bHasTable = false;
                            nStatus = 2;
                            nSubSelect = 0;
                            nParentesis = 0;
                            bUsesAs = false;
                            continue;
                        }
                        // AS takes everything gathered so far as the field expression. AS before
                        // any name, or a second AS in the same field, fails.
                        if(aToken.equalsIgnoreCase("as")) {
                            // MANEJO DE ALIAS
                            if (!bHasName) return false;

                            if (bUsesAs) return false;

                            strFieldName = strToken.toString().trim();
                            strToken.setLength(0);
                            bUsesAs = true;
                            continue;
                        }
                    }

                    // The first non-separator token of a field marks that a name exists; with AS
                    // already read, each later word replaces the alias, so the last one wins.
                    if(!bHasName) {
                        strFieldName = aToken;
                        bHasName = true;
                        continue;
                    }
                    if(bUsesAs) {
                        strAlias = aToken;
                    }
                    continue;
                case 2: // TABLAS
                    switch(nSubSelect) {
                        // First table: spaces and '(' are skipped, the '(' counted in nParentesis.
                        // The first word is the table and the next its alias. A join keyword
                        // (LEFT, RIGHT, INNER) or WHERE, GROUP, ORDER or UNION stores the table
                        // and picks the next step.
                        case 0: // PRIMERA TABLA
                            // IGNORAR ESPACIOS
                            if(IsSeparator(aToken))
                                continue;
                            if(aToken.equals("(")) {
                                nParentesis++;
                                continue;
                            }
                            if (!aToken.equalsIgnoreCase("left") && !aToken.equalsIgnoreCase("right") && !aToken.equalsIgnoreCase("inner") &&
                                !aToken.equalsIgnoreCase("where") && !aToken.equalsIgnoreCase("group") &&
                                !aToken.equalsIgnoreCase("order") && !aToken.equalsIgnoreCase("union")) {
                                //Nombre de la tabla y alias
                                if(!bHasTable) {
                                    strTableName = aToken;
                                    bHasTable = true;
                                    continue;
                                }
                                if(!bUsesAs) {
                                    strAlias = aToken;
                                    bUsesAs = true;
                                }
                                continue;
                            }

                            //Guardamos la tabla
                            if(!bHasTable)
                                return false;

                            // The join type passed is the one read before this table; the keyword
                            // just read sets the type for the next table, LEFT keeping the
                            // left-join default.
                            AddTable(strTableName, strAlias, strCondition, joinType);
                            joinType = eJoinType.eLeftJoin;
                            if(aToken.equalsIgnoreCase("right"))
                                joinType = eJoinType.eRightJoin;
                            else if(aToken.equalsIgnoreCase("inner"))
                                joinType = eJoinType.eInnerJoin;

                            strCondition = EMPTY;
                            strAlias = EMPTY;
                            strTableName = EMPTY;
                            bHasTable = false;
                            bUsesAs = false;

                            if(aToken.equalsIgnoreCase("where")) {
                                nParentesis = 0;
                                nStatus = 3;
                                continue;
                            }
                            if(aToken.equalsIgnoreCase("group")) {
                                nStatus = 7;
                                continue;
                            }
                            if(aToken.equalsIgnoreCase("order")) {
                                if(getIsUnionQuery())
                                    AddUnionQuery();
                                nParentesis = 0;
                                nStatus = 4;
                                continue;
                            }
                            if(aToken.equalsIgnoreCase("union")) {
                                nStatus = 5;
                                continue;
                            }
                            // LEFT, RIGHT or INNER was read: an optional OUTER and then JOIN must
                            // follow.
                            nSubSelect = 1;
                            continue;
                        case 1: // TIPO DE JOIN
                            if(IsSeparator(aToken))
                                continue;

                            if(aToken.equalsIgnoreCase("outer")){
                                nSubSelect = 2;
                                continue;
                            }

                            if(!aToken.equalsIgnoreCase("join"))
                                return false;

                            strToken.setLength(0);
                            nSubSelect = 3;
                            nTableParentesis = 0;
                            continue;
                        case 2: // DESPUES DE OUTER
                            if(IsSeparator(aToken))
                                continue;

                            if(!aToken.equalsIgnoreCase("join"))
                                return true;

                            strToken.setLength(0);
                            nSubSelect = 3;
                            nTableParentesis = 0;
                            continue;
                        case 3: // TABLA DEL JOIN
                            // Join target: a plain name with an optional alias, or a parenthesised
                            // subquery gathered whole, spaces kept only inside its parentheses, as
                            // the table name. ON starts the condition, and a second alias fails.
                            if(IsSeparator(aToken)) {
                                if(nTableParentesis == 0)
                                    continue;

                                strToken.append(aToken);
                                continue;
                            }

                            if(aToken.equals("(")) {
                                nTableParentesis++;
                                strToken.append(aToken);
                                continue;
                            }

                            if(aToken.equals(")")) {
                                nTableParentesis--;
                                if(nTableParentesis <0)
                                    return false;

                                strToken.append(aToken);
                                if(nTableParentesis != 0)
                                    continue;

                                //Subconsulta completa como tabla
                                strTableName = strToken.toString();
                                strToken.setLength(0);
                                bHasTable = true;
                                continue;
                            }

                            if(nTableParentesis > 0) {
                                strToken.append(aToken);
                                continue;
                            }

                            if(aToken.equalsIgnoreCase("on")) {
                                strCondition = EMPTY;
                                nOnParentesis = 0;
                                nSubSelect = 4;
                                continue;
                            }

                            if(!bHasTable) {
                                strTableName = aToken;
                                bHasTable = true;
                                continue;
                            }

                            if(bUsesAs)
                                return false;

                            strAlias = aToken;
                            bUsesAs = true;
                            continue;
                        case 4: // CONDICION DEL JOIN
                            // Join condition: tokens, parentheses included, are appended to
                            // strCondition. It ends at a depth-0 join keyword, a WHERE, GROUP or
                            // ORDER, or a ')' that brings the depth to zero or below with no '('
                            // seen since. That last case closes a parenthesised FROM group, stores
                            // the table and moves to sub-state 5.
                            if(aToken.equals("(")) {
                                nOnParentesis++;
                                bOnContieneParentesis = true;
                            }

                            if(aToken.equals(")")) {
                                nOnParentesis--;
                                if(nOnParentesis <= 0) {
                                    if(!bOnContieneParentesis) {
                                        //Cierre de la subconsulta que contiene el join
                                        nParentesis--;
                                        if(nParentesis < 0)
                                            return false;

                                        if(!bHasTable)
                                            return false;

                                        AddTable(strTableName, strAlias, strCondition, joinType);
                                        strCondition = EMPTY;
                                        strAlias = EMPTY;
                                        strTableName = EMPTY;
                                        bHasTable = false;
                                        bUsesAs = false;
                                        nSubSelect = 5;
                                        continue;
                                    }
                                    bOnContieneParentesis = false;
                                }
                            }
                            else if((aToken.equalsIgnoreCase("left") || aToken.equalsIgnoreCase("right") || aToken.equalsIgnoreCase("inner")) &&
                                nParentesis == 0 && nOnParentesis == 0) {
                                //Terminar la condicion y guardar la tabla
                                if(!bHasTable)
                                    return false;
                                // Another join at depth 0: the current table is stored with its
                                // condition, and the keyword sets the next table's type.
                                AddTable(strTableName, strAlias, strCondition, joinType);
                                joinType = eJoinType.eLeftJoin;
                                if(aToken.equalsIgnoreCase("right"))
                                    joinType = eJoinType.eRightJoin;
                                else if(aToken.equalsIgnoreCase("inner")){
                                    joinType = eJoinType.eInnerJoin;
                                }

                                strCondition = EMPTY;
                                strAlias = EMPTY;
                                strTableName = EMPTY;
                                bHasTable = false;
                                bUsesAs = false;
                                nSubSelect = 1;
                                continue;
                            }
                            //Verificar si estamos leyendo el where, order by o group by
                            boolean bCloseJoin = false;
                            if(aToken.equalsIgnoreCase("where")) {
                                bCloseJoin = true;
                                nParentesis = 0;
                                nStatus = 3;
                            }

                            if(aToken.equalsIgnoreCase("group")) {
                                bCloseJoin = true;
                                nParentesis = 0;
                                nStatus = 7;
                            }

                            if(aToken.equalsIgnoreCase("order")) {
                                bCloseJoin = true;
                                nStatus = 4;
                                nParentesis = 0;
                            }

                            // WHERE, GROUP or ORDER ends the last join: its table and condition
                            // are stored and parsing continues in that clause.
                            if(bCloseJoin) {
                                //Guardar la tabla
                                AddTable(strTableName, strAlias, strCondition, joinType);

                                strCondition = EMPTY;
                                strAlias = EMPTY;
                                strTableName = EMPTY;
                                bHasTable = false;
                                bUsesAs = false;
                                continue;
                            }

                            strCondition += aToken;
                            continue;
                        case 5: // DESPUES DE CERRAR UNA SUBCONSULTA
                            // After a parenthesised FROM group closes: more joins, WHERE, GROUP,
                            // UNION or ORDER may follow. A ')' either closes an outer FROM
                            // parenthesis or one opened before SELECT, and UNION or ORDER inside
                            // an open FROM parenthesis fails.
                            if(IsSeparator(aToken))
                                continue;

                            if(aToken.equals(")")) {
                                if(nParentesis != 0) {
                                    nParentesis--;
                                    strCondition = EMPTY;
                                    continue;
                                }
                                nOpenParentesis--;
                                if(nOpenParentesis < 0)
                                    return false;
                            }

                            if(aToken.equalsIgnoreCase("left") || aToken.equalsIgnoreCase("right") || aToken.equalsIgnoreCase("inner")) {
                                nSubSelect = 1;
                                continue;
                            }

                            if(aToken.equalsIgnoreCase("where")) {
                                nParentesis = 0;
                                nStatus = 3;
                                continue;
                            }

                            if(aToken.equalsIgnoreCase("group")) {
                                nParentesis = 0;
                                nStatus = 7;
                                continue;
                            }

                            if(aToken.equalsIgnoreCase("union")) {
                                if(nParentesis > 0)
                                    return false;
                                nStatus = 5;
                                continue;
                            }

                            if(aToken.equalsIgnoreCase("order")) {
                                if(nParentesis > 0)
                                    return false;
                                nStatus = 4;
                            }
                            continue;
                        default:
                            continue;
                    }
                case 3: // WHERE
                    // Collects every token of the WHERE, spaces included, until ORDER, GROUP or
                    // UNION, where the text is saved to m_strWhere. Parentheses are counted so a
                    // subquery's ')' does not end the clause; GROUP and UNION fail while one is
                    // open.
                    if(aToken.equalsIgnoreCase("order")) {
                        m_strWhere = strToken.toString().trim();
                        nStatus = 4;
                        continue;
                    }

                    if(aToken.equalsIgnoreCase("group")) {
                        //Si hay parentesis fallar
                        if(nParentesis > 0)
                            return false;

                        m_strWhere = strToken.toString().trim();
                        nStatus = 7;
                        continue;
                    }

                    if(aToken.equalsIgnoreCase("union")) {
                        //Si hay parentesis fallar
                        if(nParentesis > 0)
                            return false;

                        m_strWhere = strToken.toString().trim();
                        nStatus = 5;
                        continue;
                    }

                    if(aToken.equals("(")) {
                        nParentesis++;
                    }

                    // A ')' at depth 0 closes a parenthesis opened before SELECT: the WHERE ends
                    // and state 0 waits for UNION or ORDER.
                    if(aToken.equals(")")) {
                        if(nParentesis == 0) {
                            //Cierre de un parentesis abierto antes del SELECT
                            nOpenParentesis--;
                            if(nOpenParentesis < 0)
                                return false;

                            m_strWhere = strToken.toString().trim();
                            nStatus = 0;
                            continue;
                        }
                        nParentesis--;
                        // Back at depth 0 after a subquery: m_strWhere is refreshed with the text
                        // so far, and gathering continues in this state.
                        if(nParentesis == 0) {
                            //It means that's the final of a subselect inside the where clause
                            strToken.append(aToken);
                            m_strWhere = strToken.toString().trim();
                            continue;
                        }
                    }

                    //En cualquier caso agregar el token al where
                    strToken.append(aToken);
                    continue;
                case 4: // ORDER
                    // After ORDER only spaces and then BY are accepted; BY starts the order-by
                    // list.
                    if(IsSeparator(aToken))
                        continue;

                    if(aToken.equalsIgnoreCase("by")) {
                        strToken.setLength(0);
                        nStatus = 9;
                        nParentesis = 0;
                        continue;
                    }
                    return false;
                case 5: // UNION
                    // After UNION: ALL moves to state 6. SELECT or '(' stores the finished branch
                    // with AddUnionQuery, which clears this instance's select state, then starts
                    // the new select list in state 1, since the SELECT keyword has just been read.
                    if(IsSeparator(aToken))
                        continue;

                    if(aToken.equalsIgnoreCase("all")) {
                        m_bUnionAll = true;
                        nStatus = 6;
                        continue;
                    }

                    if(!aToken.equalsIgnoreCase("select") && !aToken.equals("("))
                        return false;

                    m_bUnionAll = false;

                    //Guardar el union actual
                    AddUnionQuery();
                    strTableName = EMPTY;
                    strAlias = EMPTY;
                    strCondition = EMPTY;
                    strToken.setLength(0);
                    strFieldName = EMPTY;
                    nStatus = 1;
                    nParentesis = 0;
                    continue;
                case 6: // UNION ALL
                    //Guardar el union actual y volver al inicio
                    AddUnionQuery();
                    strTableName = EMPTY;
                    strAlias = EMPTY;
                    strCondition = EMPTY;
                    strToken.setLength(0);
                    strFieldName = EMPTY;
                    nStatus = 0;
                    nParentesis = 0;
                    continue;
                case 7: // GROUP
                    // After GROUP only spaces and then BY are accepted.
                    if(IsSeparator(aToken))
                        continue;

                    if(aToken.equalsIgnoreCase("by")) {
                        strToken.setLength(0);
                        nStatus = 8;
                        nParentesis = 0;
                        continue;
                    }
                    return false;
                case 8: // CAMPOS DEL GROUP BY
                    // Group-by text is gathered, spaces included, until HAVING or ORDER at depth
                    // 0; either fails while a parenthesis is open. A depth-0 ')' closes a
                    // parenthesis from before SELECT.
                    if(aToken.equalsIgnoreCase("having")) {
                        //If there are parenthesis open
                        if(nParentesis > 0)
                            return false;

                        m_strGroupBy = strToken.toString().trim();
                        strToken.setLength(0);
                        nStatus = 10;
                        nParentesis = 0;
                        continue;
                    }

                    if(aToken.equalsIgnoreCase("order")) {
                        //If there are parenthesis open
                        if(nParentesis > 0)
                            return false;

                        m_strGroupBy = strToken.toString().trim();
                        nStatus = 4;
                        continue;
                    }

                    if(aToken.equals("(")) {
                        nParentesis++;
                    }

                    if(aToken.equals(")")) {
                        if(nParentesis == 0) {
                            nOpenParentesis--;
                            if(nOpenParentesis < 0)
                                return false;

                            m_strGroupBy = strToken.toString().trim();
                            nStatus = 0;
                            continue;
                        }
                        nParentesis--;
                        if(nParentesis == 0) {
                            strToken.append(aToken);
                            m_strGroupBy = strToken.toString().trim();
                            continue;
                        }
                    }

                    strToken.append(aToken);
                    continue;
                case 9: // CAMPOS DEL ORDER BY
                    // Order-by text is gathered the same way; only HAVING and a depth-0 ')' end
                    // it, so otherwise it runs to the end of the sentence.
                    if(aToken.equalsIgnoreCase("having")) {
                        //If there are parenthesis open
                        if(nParentesis > 0)
                            return false;

                        m_strOrderBy = strToken.toString().trim();
                        strToken.setLength(0);
                        nStatus = 10;
                        nParentesis = 0;
                        continue;
                    }

                    if(aToken.equals("(")) {
                        nParentesis++;
                    }

                    if(aToken.equals(")")) {
                        if(nParentesis == 0) {
                            nOpenParentesis--;
                            if(nOpenParentesis < 0)
                                return false;

                            m_strOrderBy = strToken.toString().trim();
                            nStatus = 0;
                            continue;
                        }
                        nParentesis--;
                        if(nParentesis == 0) {
                            strToken.append(aToken);
                            m_strOrderBy = strToken.toString().trim();
                            continue;
                        }
                    }

                    strToken.append(aToken);
                    continue;
                case 10: // HAVING
                    // HAVING text is gathered until ORDER at depth 0 or a depth-0 ')' closing a
                    // parenthesis from before SELECT.
                    if(aToken.equals("(")) {
                        nParentesis++;
                    }

                    if(aToken.equals(")")) {
                        if(nParentesis == 0){
                            nOpenParentesis--;
                            if(nOpenParentesis<0)
                                return false;

                            m_strHaving = strToken.toString().trim();
                            nStatus = 0;
                            continue;
                        }
                        nParentesis--;
                        if(nParentesis == 0) {
                            strToken.append(aToken);
                            m_strHaving = strToken.toString().trim();
                            continue;
                        }
                    }

                    if(aToken.equalsIgnoreCase("order")) {
                        //If there are parenthesis open
                        if(nParentesis>0)
                            return false;

                        m_strHaving = strToken.toString().trim();
                        strToken.setLength(0);
                        nStatus = 4;
                        continue;
                    }

                    strToken.append(aToken);
                    continue;
                default:
                    continue;
            }
            // Reached only through break, at the start of a select and at a depth-0 comma in the
            // select list; it resets the per-field flags for the next column.
            bHasName = false;
            bUsesAs = false;
        }

        //Si existió una tabla la agregamos a la lista
        if(bHasTable)
            AddTable(strTableName, strAlias, strCondition, joinType);

        // When the sentence ends inside a clause, its gathered text is saved here; each clause
        // text is then trimmed.
        if (nStatus == 3 && strToken.length() > 0) {
            m_strWhere = strToken.toString();
        }

        if(!TextUtils.isEmpty(m_strWhere)) {
            m_strWhere = m_strWhere.trim();
        }

        if (nStatus == 8 && strToken.length() > 0) {
            m_strGroupBy = strToken.toString();
        }

        if(!TextUtils.isEmpty(m_strGroupBy)) {
            m_strGroupBy = m_strGroupBy.trim();
        }

        if (nStatus == 9 && strToken.length() > 0) {
            m_strOrderBy = strToken.toString();
        }

        if(!TextUtils.isEmpty(m_strOrderBy)) {
            m_strOrderBy = m_strOrderBy.trim();
        }

        if (nStatus == 10 && strToken.length() > 0) {
            m_strHaving = strToken.toString();
        }

        if(!TextUtils.isEmpty(m_strHaving)) {
            m_strHaving = m_strHaving.trim();
        }

        // With a UNION seen, the last branch is stored too, but only while it still has select
        // fields.
        if (m_bIsUnionQuery && m_lstSelectFields.size() > 0) {
            AddUnionQuery();
        }

        m_sqlType = 4;

        return true;
    }

    private boolean AddUnionQuery() {

        // Snapshots the current select into a child parser, using the copy constructor and then
        // CopyData, and appends it to m_lstUnionQueries. It then clears this instance's select
        // state but keeps the earlier branches. Returns false, storing and clearing nothing, when
        // there is no FROM table.
        if (m_lstUnionQueries == null) {
            m_lstUnionQueries = new Vector<>();
        }

        SqlParser pUnionParser = new SqlParser(this);
        pUnionParser.SetSqlType(4);
        // The branch keeps the flag for the keyword that followed it, which RegenerateUnionQuery
        // reads when it places the next branch.
        pUnionParser.m_bUnionAll = m_bUnionAll;
        if (!pUnionParser.CopyData(this)) {
            return false;
        }
        m_lstUnionQueries.addElement(pUnionParser);

        Clear(false);

        //Indicate that it is now a Union query
        m_bIsUnionQuery = true;

        return true;

    }

    private boolean IsSeparator(String strChar) {
        // Only whitespace and comma count here, for the SELECT parser; IsSeparator(char) instead
        // covers operators and parentheses but not CR or LF.
        if(strChar.equals("\r")) return true;
        if(strChar.equals("\n")) return true;
        if(strChar.equals("\t")) return true;
        if(strChar.equals(" ")) return true;
        if(strChar.equals(",")) return true;

        return false;
    }

    private String GetNextSqlToken() {
        // Returns the next SELECT token: one operator, comma, parenthesis or whitespace character,
        // a run of other characters, or a single-quoted literal from opening to closing quote. A
        // quote after other characters ends the run first, so N'x' gives N then 'x'. A doubled
        // quote is not special: 'O''Hara' gives 'O' then 'Hara', which concatenate back to the
        // same text.
        boolean bDelimited = false;
        int nSentenceLength = m_strSentence.length();
        int nPosAux = m_nParserIndex;

        while(nPosAux < nSentenceLength)
        {
            char c = m_strSentence.charAt(nPosAux);

            switch(c) {
                case '+':
                case '-':
                case ',':
                case ')':
                case '(':
                case '*':
                case '=':
                case '/':
                case '\t':
                case ' ':
                case '\r':
                case '\n':
                    if(!bDelimited) {
                        int nATokenLength = nPosAux >nSentenceLength? nPosAux-1 : nPosAux;
                        // The separator is the first character, so the token is that single
                        // character.
                        if (nATokenLength==m_nParserIndex) {
                            //the current char is a separator or whitespace on its own
                            nATokenLength++;
                        }
                        String aToken = m_strSentence.substring(m_nParserIndex, nATokenLength);
                        m_nParserIndex = nATokenLength;
                        return aToken;
                    }
                    break;

                case '\'':
                    if(!bDelimited) { //Encontró una comilla simple inicio
                        if(nPosAux > m_nParserIndex) {
                            // Que no se tome el caracter en el siguiente token
                            String aToken = m_strSentence.substring(m_nParserIndex, nPosAux);
                            m_nParserIndex = nPosAux;
                            return aToken;
                        }
                        bDelimited = true;
                        nPosAux++;
                        continue;
                    }
                    { //Terminó de leer una variable de texto
                        // Includes the closing quote in the literal.
                        if (nPosAux <= nSentenceLength) {
                            nPosAux++;
                        }

                        String aToken = m_strSentence.substring(m_nParserIndex, nPosAux);
                        m_nParserIndex = nPosAux;
                        return aToken;
                    }
            }

            nPosAux++;
        }

        String aToken = null;

        // The sentence ended inside a run or an unclosed literal, so the rest becomes the token.
        if(m_nParserIndex < nPosAux) {
            //Serán la total cadena
            aToken = m_strSentence.substring(m_nParserIndex, nSentenceLength);
            m_nParserIndex = nPosAux;
        }

        return aToken;
    }

    @Nullable
    private String RegenerateUpdate() {
        // Builds UPDATE table SET k=v,... followed by the stored WHERE, which carries its own "
        // WHERE ". Assignments follow Hashtable order, keys with an empty name are dropped, and no
        // fields gives null. Example: {a='x'} with " WHERE ID='A7'" gives UPDATE t SET a='x'
        // WHERE ID='A7'.
        if(m_lstFields.size() == 0)return null;

        Enumeration<String> e = m_lstFields.keys();
        String strSets="";

        //iterate through Hashtable keys Enumeration
        while(e.hasMoreElements()) {
            String strKey = e.nextElement();
            String strValue = m_lstFields.get(strKey);

            /* CAMPOS VACIOS SON OMITIDOS */
            if(!EMPTY.equals(strKey)) {

                if(strSets.length()> 0) {
                    strSets += ",";
                }

                strSets += String.format("%s=%s", strKey, strValue);
            }
        }

        if(strSets.length() == 0) return null;

        String strSentence = String.format("UPDATE %s SET %s %s",
                m_strTable, strSets, m_strWhere);

        return strSentence;
    }

    /**
     * Permite recomponer la sentencia original en base al tipo de operacion que es
     */
    @Nullable
    public String RegenerateSql() {
        // Dispatches on m_sqlType; 0, -1 or any other code gives null, as do the builders when
        // they lack data.
        switch(this.m_sqlType) {
            case 1:
                return RegenerateInsert();

            case 3:
                return RegenerateUpdate();

            case 2:
                return RegenerateDelete();

            case 4:
                return RegenerateSelect();
        }
        return null;
    }

    @Nullable
    private String RegenerateSelect() {

        // A union query is rebuilt only from its stored branches. Otherwise a FROM table is
        // needed: SELECT [DISTINCT] fields FROM chain, then WHERE in parentheses, translated join
        // conditions, GROUP BY, HAVING and ORDER BY. The head QueryTable supplies the table text
        // after receiving the join translation flag, and the alias is added here only for a single
        // table.
        if (m_bIsUnionQuery)
        {
            return RegenerateUnionQuery();
        }
        else if(m_tableFrom != null)
        {
            StringBuilder strBuild = new StringBuilder("SELECT ");
            m_tableFrom.setTranslateJoins(m_bTranslateJoins);
            if (m_bDistinct) {
                strBuild.append("DISTINCT  ");
            } else {
                strBuild.append("  ");
            }

            strBuild.append(GetFieldList()).append(" FROM ").append(m_tableFrom.getTableName());

            if(m_tableFrom.getSecondTable() == null)
                strBuild.append(" ").append(m_tableFrom.getAlias());

            String strPreSentence=strBuild.toString().trim();

            strBuild.setLength(0);

            // Trailing tabs and then CRLF pairs are removed from the SELECT ... FROM part before
            // the clauses are appended.
            int nLength = strPreSentence.length();
            while (nLength > 0)
            {
                char currentChar = strPreSentence.charAt(nLength - 1);
                if (currentChar != '\t')
                    break;

                strPreSentence = strPreSentence.substring(0, nLength - 1);
                nLength = strPreSentence.length();
            }

            while (strPreSentence.endsWith("\r\n"))
            {
                strPreSentence = strPreSentence.substring(0, strPreSentence.length() - 2);
            }

            if (!TextUtils.isEmpty(this.m_strWhere))
            {
                strBuild.append(" WHERE (").append(this.m_strWhere)
                        .append(")");
            }

            if(this.m_bTranslateJoins){
                String strTranslatedJoinConditions = m_tableFrom.getTranslatedJoinConditions();

                // Translated join conditions join an existing WHERE with AND, or open the WHERE;
                // e.g. WHERE (x=1) AND (a.id=b.id).
                if(!TextUtils.isEmpty(strTranslatedJoinConditions)) {
                    if (TextUtils.isEmpty(this.m_strWhere))
                    {
                        strTranslatedJoinConditions = " WHERE (" + strTranslatedJoinConditions + ")";
                    }
                    else
                    {
                        strTranslatedJoinConditions = " AND (" + strTranslatedJoinConditions + ")";
                    }
                }
                strBuild.append(strTranslatedJoinConditions);
            }

            if (!TextUtils.isEmpty(this.m_strGroupBy))
            {
                strBuild.append(" GROUP BY ").append(this.m_strGroupBy);
            }

            if (!TextUtils.isEmpty(this.m_strHaving))
            {
                strBuild.append(" HAVING ").append(this.m_strHaving);
            }

            if (!TextUtils.isEmpty(this.m_strOrderBy))
            {
                strBuild.append(" ORDER BY ").append(this.m_strOrderBy);
            }

            return strPreSentence + strBuild.toString();
        }

        return null;
    }

    private String GetFieldList() {

        // Comma-joins the columns in insertion order, each as name or name AS alias, with no space
        // after commas; e.g. a.x AS y,count(b).
        StringBuilder strResult = new StringBuilder();
        int nTableCount = 0;
        int nSize =this.m_lstSelectFields.size();

        for (int i = 0 ; i<m_lstSelectFields.size() ; i++)
        {
            QueryField pCol = m_lstSelectFields.elementAt(i);

            strResult.append(pCol.getName());

            if (!TextUtils.isEmpty(pCol.getAlias()))
            {
                strResult.append(" AS ").append(pCol.getAlias());
            }

            if (nTableCount < nSize-1)
            {
                strResult.append(",");
            }

            nTableCount++;
        }

        return strResult.toString();
    }

    private String RegenerateUnionQuery() {
        // Regenerates each branch with its own RegenerateSql and joins them with CRLF-wrapped
        // UNION or UNION ALL. With surround set, each branch is wrapped in parentheses. The ORDER
        // BY of this outer parser is appended last, applying to the whole union.
        String strFinalSelect = "";
        String strAux;

        //Get for each union the generate sentence
        for (int i=0; i< this.m_lstUnionQueries.size(); i++)
        {
            SqlParser sqlUnion = this.m_lstUnionQueries.elementAt(i);

            strAux = sqlUnion.RegenerateSql();

            // Branches are joined with the keyword that the input used between them.
            if (!TextUtils.isEmpty(strFinalSelect))	strFinalSelect += this.m_lstUnionQueries.elementAt(i - 1).m_bUnionAll ? " \r\nUNION ALL\r\n " : " \r\nUNION\r\n ";

            strFinalSelect += (this.m_bSurroundUnions? "(" : "") + strAux + (this.m_bSurroundUnions? ")" : "");
        }

        if (!TextUtils.isEmpty(this.m_strOrderBy))
        {
            strFinalSelect += "\r\nORDER BY " + this.m_strOrderBy;
        }

        return strFinalSelect;
    }

    public void SetFieldValue(String strFieldName, String strFieldValue) {
        // Creates the map when missing; Hashtable rejects a null name or value with a
        // NullPointerException.
        if(m_lstFields == null) {
            m_lstFields = new Hashtable<>();
        }

        m_lstFields.put(strFieldName, strFieldValue);
    }

    public void SetFieldType(String strFieldName, Integer nType) {
        if(m_lstFieldsType == null) {
            m_lstFieldsType = new Hashtable<>();
        }

        m_lstFieldsType.put(strFieldName, nType);
    }

    public Integer GetFieldType(String strFieldName) {
        // A missing map and a missing column both report 0, so 0 cannot be told apart from no
        // type.
        if(m_lstFieldsType == null) {
            return 0;
        }

        if(m_lstFieldsType.containsKey(strFieldName)) {
            return m_lstFieldsType.get(strFieldName);
        }

        return 0;
    }

    /**
     * Drops (or, for inserts, rewrites) every field that is not a formula and returns
     * the source field count minus the affected fields.
     */
    public int StripSqlFields(SqlParser Source, int nFlags) throws ReplicationException {

        // Walks the source fields that this operation also has. When both values are formulas, the
        // local one is kept and the field still counts. Otherwise an INSERT takes the source
        // value, any other type drops its own field, and the count falls by one. Example: source
        // {a=1, b=x+1, c=2}, local UPDATE {a=5, b=y+1}: a is removed, b kept, result 3 − 1 = 2.
        int nFieldCount = Source.GetFields().size();

        String strKey;
        String strValue;

        try {
            Enumeration<String> e = Source.GetFields().keys();
            //iterate through Hashtable keys Enumeration
            while (e.hasMoreElements()) {
                strKey = e.nextElement();    //The key
                strValue = Source.GetFields().get(strKey);    //The value

                if (m_lstFields.containsKey(strKey)) {
                    String strSValue = GetFieldValue(strKey); //Local system value.

                    boolean bSourceFormulaChk = IsFormula(strValue);
                    boolean bSenderFormulaChk = IsFormula(strSValue);

                    boolean bCanWriteValue = true;

                    if (bSourceFormulaChk && bSenderFormulaChk) bCanWriteValue = false;

                    if (bCanWriteValue)
                    {
                        if (m_sqlType == 1)
                            SetFieldValue(strKey, strValue);
                        else
                            m_lstFields.remove(strKey);
                        nFieldCount--;
                    }
                }
            }

            // An INSERT compared with an UPDATE of the same row id counts one field less. A null
            // row id on either side throws here, which is rethrown as a ReplicationException.
            if (m_sqlType == 1 && Source.GetSqlType() == 3 && GetRowId().compareTo(Source.GetRowId()) == 0)
                nFieldCount--;
        } catch (Exception ex) {
            throw new ReplicationException(ReplicationErrorCodes.RPLR_DATA_ERROR, ex.getMessage(), GetMessage("SYS_MSG_SQL_STRIPFIELDERROR", "Error stripping operation fields."));
        }

        return nFieldCount;
    }

    public boolean CopyData(SqlParser Source) {

        // Replaces this parser's select state with the source's. Clear(true) runs first, then the
        // columns (through AddField, which skips exact duplicates), the FROM chain rebuilt table
        // by table, DISTINCT and the clause strings. Returns false, already cleared, when the
        // source has no FROM table.
        this.Clear();

        /* SELECT */
        Vector<QueryField> vecFields = Source.getQueryFields();

        for (int i=0;i < vecFields.size(); i++)
        {
            QueryField pSourceField = vecFields.elementAt(i);
            this.AddField(pSourceField.getName(), pSourceField.getAlias());
        }

        /* FROM */
        QueryTable pTable = Source.getTableFrom();
        if (pTable == null)
        {
            return false;
        }
        this.CopyTable(pTable);

        /* DISTINCT */
        this.m_bDistinct = Source.getDistinct();

        this.m_strWhere = Source.GetWhereSentence();

        /* GROUP BY */
        this.m_strGroupBy = Source.getGroupBySentence();

        /* ORDER BY */
        this.m_strOrderBy = Source.getOrderBySentence();

        this.m_strHaving = Source.getHavingSentence();

        return true;
    }

    public boolean getDistinct() {
        return this.m_bDistinct;
    }

    public String getOrderBySentence(){
        return this.m_strOrderBy;
    }

    public void setOrderBySentence(String strOrderBy){
        this.m_strOrderBy = strOrderBy;
    }

    public String getGroupBySentence(){
        return this.m_strGroupBy;
    }

    public void setGroupBySentence(String strGroupBy){
        this.m_strGroupBy = strGroupBy;
    }

    private boolean CopyTable(QueryTable pTable) {

        // Recurses to the end of the source chain first so tables are re-added oldest first; since
        // AddTable pushes onto the head, the copy keeps the source's order.
        QueryTable pSecondTable = pTable.getSecondTable();
        if (pSecondTable != null)
            this.CopyTable(pSecondTable);

        this.AddTable(pTable.getActualName(), pTable.getAlias(), pTable.getJoinCondition(), pTable.getJoinType());

        return true;
    }

    private void AddTable(String strActualName, String strAlias, String strCondition, eJoinType JoinType) {
        // A name starting with the 8-character ##PREF## marker loses the marker and sets the
        // prefix flag on both the table and this parser. The new QueryTable, with trimmed name,
        // alias and condition, is pushed onto the front of the chain. Example: after FROM a LEFT
        // JOIN b ON ..., the head is b and its second table is a.
        boolean bPrefix = false;

        if (strActualName.startsWith("##PREF##")) {
            strActualName = strActualName.substring(8, strActualName.length());
            bPrefix = true;

            this.m_bUsePrefix = true;

        }

        QueryTable Table = new QueryTable(strActualName.trim(), strAlias.trim());
        Table.setSecondTable(m_tableFrom);
        Table.setJoinCondition(strCondition.trim(), JoinType);
        Table.setUsePrefix(bPrefix);


        m_tableFrom = Table;
    }


    public QueryTable getTableFrom() {
        return m_tableFrom;
    }

    public boolean getUsePrefix() {
        //	return the indicator
        return m_bUsePrefix;
    }

    public void setUsePrefix(boolean bValue) {
        this.m_bUsePrefix = bValue;
    }

    public String getHavingSentence(){
        return this.m_strHaving;
    }

    public void setHavingSentence(String strHaving){
        this.m_strHaving = strHaving;
    }

    public void Clear() {
        Clear(true);
    }

    private void Clear(boolean bClearUnions) {
        // Resets select state; with bClearUnions false the branch list survives, which
        // AddUnionQuery needs. m_bIsUnionQuery, the field map, table name and row id are not
        // touched.
        this.m_tableFrom = null;
        if (this.m_lstSelectFields != null)
            this.m_lstSelectFields.removeAllElements();

        if (bClearUnions && (this.m_lstUnionQueries != null)) {
            this.m_lstUnionQueries.removeAllElements();
        }

        this.m_bDistinct = false;
        this.m_strWhere = null;
        this.m_strGroupBy = null;
        this.m_strOrderBy = null;
        this.m_strHaving = null;
    }

    public Vector<SqlParser> getUnionQueries() {
        return this.m_lstUnionQueries;
    }

    public Vector<QueryField> getQueryFields() {
        return this.m_lstSelectFields;
    }

    public QueryField AddField(String strName, String strAlias) {
        // Returns the existing column when name and alias both match exactly (case-sensitive), so
        // a repeated column is not added twice; otherwise it appends a new one.
        for(int i = 0; i < this.m_lstSelectFields.size(); i++)
        {
            QueryField pCol = this.m_lstSelectFields.elementAt(i);
            if (pCol.getName().equals(strName) && pCol.getAlias().equals(strAlias))
                return pCol;
        }

        QueryField pField = new QueryField(strName, strAlias);
        m_lstSelectFields.addElement(pField);
        return pField;
    }

    private String GetMessage(String strMessageInd, String strDefaultValue) {
        // Without a message holder the default English text is used.
        if(m_messages==null) return strDefaultValue;

        return m_messages.GetMessage(strMessageInd, strDefaultValue);
    }

    public static ContentValues convertFieldsToContentValues(Hashtable<String,String> vFields) {
        // Converts raw SQL value texts into ContentValues. A null value or NULL becomes a SQL
        // null. A quoted or numeric value goes through Utils.cleanStringValue and then has ''
        // replaced by '. Any other value, such as a function call, makes the whole conversion
        // return null. A null map also gives null.
        if (vFields == null)
            return null;

        ContentValues Values = new ContentValues();
        for (String strName : vFields.keySet())
        {
            String strValue = vFields.get(strName);
            if (strValue == null || NULL_VALUE.equalsIgnoreCase(strValue))
            {
                Values.putNull(strName);
            } else if (checkIfNotFunctionValue (strValue)) {
                String strCValue = Utils.cleanStringValue(strValue);
                Values.put(strName, strCValue.replace("''", "'"));
            } else
            {
                return null;
            }
        }

        return Values;
    }

    public static boolean checkIfNotFunctionValue(String strValue){
        // True for a value that starts and ends with a single quote, or that Double.parseDouble
        // accepts, such as 12, -3.5 or 1e3; false otherwise, e.g. now() or a column name.
        if(strValue.startsWith("'") && strValue.endsWith("'"))
            return true;
        try {
            Double.parseDouble(strValue);
            return true;
        } catch (Exception ex){
            return false;
        }
    }

    public static String getWhereOnlyFields(String strWhereClause){
        // Strips a leading WHERE keyword, case-insensitively, from the trimmed clause; e.g. "
        // WHERE ID='A7'" gives ID='A7'. Without the keyword the input is returned untrimmed, and
        // null or empty gives "".
        if (TextUtils.isEmpty(strWhereClause))
            return "";
        String strTrimmed = strWhereClause.trim();
        if (strTrimmed.length() >= 6 && strTrimmed.substring(0, 6).compareToIgnoreCase("WHERE ") == 0)
            return strTrimmed.substring(6);
        return strWhereClause;
    }

    private boolean IsSeparator(char cValue){
        // Separators for GetNextToken and PeekNextToken: space, tab, comma, parentheses, = and the
        // operators * + - / & |. CR and LF are not listed, so they stay inside tokens.
        switch (cValue){
            case '\t':
            case '*':
            case ' ':
            case '+':
            case ',':
            case '-':
            case '&':
            case '(':
            case ')':
            case '|':
            case '/':
            case '=':
                return true;
        }
        return false;
    }
}
