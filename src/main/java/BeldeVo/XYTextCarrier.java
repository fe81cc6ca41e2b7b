/*
 * Holds a tree of named text values and converts it to and from a tag-delimited string. ToText
 * writes each carrier as a start tag, its value escaped by Quote, the texts of its embedded
 * carriers in order, and an end tag. FromText reverses that: ExtractNameValue splits off the name,
 * the escaped value and the embedded text, UnQuote restores the value, and ExtractCarrier peels
 * embedded carriers off one at a time, each parsed through the string constructor. LocateTag,
 * which finds a start tag and its balanced end tag, underlies ExtractCarrier and ExtractItem,
 * while ReplaceNull and RestoreNull form a separate byte escaping pair for zero bytes.
 */
package BeldeVo;

// XYTextCarrier
// A text carrier holding a name, a value and embedded carriers. In its text form the value is
// escaped: "\", "/", "<", ">" are replaced with "\\", "\/", "\<", "\>".
// The format of a XYTextCarrier String is defined as follows:
//     "<" Name_String ">" Escaped_Value_String Embedded_Carrier_Strings "</" Name_String ">"
// Example:
//     <table><tr>er\/<td>aa</td></tr></table>
public final class XYTextCarrier
{

    /**
     * Tag name. ToText writes it without escaping and FromText reads the name up to the first '>',
     * so a name containing '>' does not survive a round trip.
     */
    String m_strName;
    /**
     * Value in plain, unescaped form; ToText escapes it on output and FromText unescapes it on
     * input.
     */
    String m_strValue;
    /**
     * Embedded carriers in order; every element is cast to XYTextCarrier when read, so only
     * carriers may be added.
     */
    XYObjArray m_arrayCarrier;

    public XYTextCarrier()
    {
        m_strName = "";
        m_strValue = "";
        m_arrayCarrier = new XYObjArray();
    }

    /**
     * Deep copy: each embedded carrier is copied recursively by this same constructor, so changes
     * to the copy's tree do not reach the source; name and value strings are shared, which is
     * harmless since String is immutable.
     */
    public XYTextCarrier(XYTextCarrier sourceCarrier)
    {
        m_strName = sourceCarrier.m_strName;
        m_strValue = sourceCarrier.m_strValue;
        m_arrayCarrier = new XYObjArray();
        int iNumberOfCarriers = sourceCarrier.m_arrayCarrier.GetSize();
        for(int i = 0;i < iNumberOfCarriers;i++)
        {
            XYTextCarrier aTextCarrier = new XYTextCarrier((XYTextCarrier)sourceCarrier.m_arrayCarrier.GetAt(i));
            m_arrayCarrier.Add(aTextCarrier);
        }

    }

    /**
     * Starts with empty fields and an empty list because FromText appends embedded carriers rather
     * than replacing them; throws whatever FromText throws on malformed text.
     */
    public XYTextCarrier(String strTextIn) throws Exception
    {
        m_strName = "";
        m_strValue = "";
        m_arrayCarrier = new XYObjArray();
        this.FromText(strTextIn);
    }

    public XYTextCarrier(String strName, String strValue)
    {
        m_strName = strName;
        m_strValue = strValue;
        m_arrayCarrier = new XYObjArray();
    }

    public final void Add(XYTextCarrier aTextCarrier)
    {
        m_arrayCarrier.Add(aTextCarrier);
    }

    /**
     * The value is stored as given; escaping is applied only when ToText writes it.
     */
    public final void Add(String strName, String strValue)
    {
        m_arrayCarrier.Add(new XYTextCarrier(strName, strValue));
    }

    //strTextIn="<Name1>value1</Name1><Name2>value2</Name2>...<NameN>valueN</NameN>"
    //Result[0]="<Name1>value1</Name1>", Result[1]=the rest of strTextIn.
    public static final String[] ExtractCarrier(String strTextIn) throws Exception
    {
        String[] strResults = new String[2];
        char[] charArrayTextIn = strTextIn.toCharArray();
        int iStartOfTagName = 1;
        int iEndOfTagName = strTextIn.indexOf(">", 2); //Because the shortest name is "a", tag should be larger than 6.
        // The shortest valid text, "<a></a>", has 7 chars; '>' is searched from index 2 so the
        // name has at least one char, and indexOf gives -1 when there is no '>'.
        if((charArrayTextIn.length < 7) || (charArrayTextIn[0] != '<') || (iEndOfTagName < 2))
        {
            throw new Exception("(1) Invalid input in XYTextCarrier.ExtractCarrier: " + strTextIn);
        }
        String strTag = strTextIn.substring(iStartOfTagName, iEndOfTagName);
        int iTagLength = strTag.length();
        int[] iOutStart = new int[1];
        int[] iOutEnd = new int[1];
        if(LocateTag(iOutStart, iOutEnd, strTag, strTextIn) == true)
        {
            // End offset = '<' of the end tag + 2 for "</" + name length + 1 for '>'. For
            // "<a>x</a><b>y</b>" the end tag starts at 4, so Result[0] is the first 4+2+1+1 = 8
            // chars "<a>x</a>" and Result[1] is "<b>y</b>".
            strResults[0] = strTextIn.substring(0, iOutEnd[0] + iTagLength + 2 + 1);
            strResults[1] = strTextIn.substring(iOutEnd[0] + iTagLength + 2 + 1);
        }
        else
        {
            // No balanced end tag: both parts are empty, which FromText takes as the end of its
            // loop.
            strResults[0] = "";
            strResults[1] = "";
        }
        return strResults;
    }

    //Returns the text between the start tag and the matching end tag of strName in strTextIn.
    public static final String ExtractItem(String strName, String strTextIn )
    {
        int[] iOutStart = new int[1];
        int[] iOutEnd = new int[1];
        int iTagLength = strName.length();
        if(LocateTag(iOutStart, iOutEnd, strName, strTextIn))
        {
            // Skips "<", the name and ">" (name length + 2). For "<r><n>5</n></r>" and name "n",
            // the start tag is at 3 and the end tag at 7, giving substring(6, 7) = "5". The text
            // stays escaped and includes any nested tags; a missing tag also gives "".
            return strTextIn.substring(iOutStart[0] + iTagLength + 2, iOutEnd[0]);
        }
        else
        {
            return "";
        }
    }

    //Result[0]: name, Result[1]: value (still escaped), Result[2]: embedded carriers as text.
    public static final String[] ExtractNameValue(String strText) throws Exception
    {
        String strName, strValue, strEmbedded;
        strName = strValue = strEmbedded = "";
        int iStartOfTagName = 1;
        int iEndOfTagName = strText.indexOf(">", 2); //Because the shortest name is "a", tag should be larger than 6.
        char[] charArrayText = strText.toCharArray();
        // Same minimum-length and name checks as ExtractCarrier.
        if((charArrayText.length < 7) || (charArrayText[0] != '<') || (iEndOfTagName < 2))
        {
            throw new Exception("(1) Invalid input in XYTextCarrier.ExtractNameValue: " + strText);
        }

        String strTag = strText.substring(iStartOfTagName, iEndOfTagName);
        int iTagLength = strTag.length();
        // The text must end with the end tag of the same name, taken as its last name length + 3
        // chars; only that final tag is checked, not the balance of tags inside.
        if(strText.substring(charArrayText.length - iTagLength - 3, charArrayText.length).equals("</" + strTag + ">"))
        {
            strName = strTag;
            // Until an unescaped '<' is found, the whole interior is the value and the embedded
            // text stays empty.
            strValue = strText.substring(iTagLength + 2, charArrayText.length - iTagLength - 3);
            // The first '<' that is not escaped starts the embedded carriers; a '\' escapes the
            // char after it. For "<t>v\/x<c>1</c></t>" the value is "v\/x" and the embedded text is
            // "<c>1</c>", and for "<t>v\\<c>1</c></t>" the value is "v\\".
            for(int i = iTagLength + 2;i < charArrayText.length - iTagLength - 3;i++)
            {
                if(charArrayText[i] == '\\')
                {
                    // Skipping the escaped char keeps "\<" from being read as the start of an
                    // embedded carrier.
                    i++;
                }
                else if(charArrayText[i] == '<')
                {
                    strValue = strText.substring(iTagLength + 2, i);
                    strEmbedded = strText.substring(i, charArrayText.length - iTagLength - 3);
                    break;
                }
            }
        }
        else
        {
            throw new Exception("(2) Invalid input in XYTextCarrier.ExtractNameValue: " + strText);
        }
        String strResults[] = {strName, strValue, strEmbedded};
        return strResults;
    }

    //strName: Tag name. strText: XYTextCarrier String. '<' '>' should be with escaping char '\' properly.
    //Caution: No checking to format of strText except for balancing start and end tags of strName.
    //Output: iStart[0], the offset of the '<' of the first start tag. iEnd[0], the offset of the '<' of its matching end tag.
    static final boolean LocateTag(int[] iStart, int[] iEnd, String strName, String strText )
    {
        char[] charArrayText = strText.toCharArray();
        String strEndTagName = strName + ">";
        int iTagLength = strEndTagName.length();

        int iStartOfString = 0;
        int iNumberOfUnbalancedEnds = 0;
        int iOffset;
        // Scans each occurrence of "name>"; the loop ends when none is left (-1) or one sits at
        // offset 0, where no '<' can precede it. Occurrences preceded by any other char, as in
        // "<ba>" when the name is "a", are ignored.
        while((iOffset = strText.indexOf(strEndTagName, iStartOfString )) > 0)
        {
            if(charArrayText[iOffset - 1] == '<')
            {
                if(iNumberOfUnbalancedEnds == 0)
                {
                    iStart[0] = iOffset - 1;
                }
                // Nested start tags of the same name raise the count, so only the end tag that
                // finds the count at 1 matches the first start tag. For "<a><a></a></a>" the inner
                // end tag lowers 2 to 1 and the outer one at offset 10 is returned.
                iNumberOfUnbalancedEnds++;
            }
            else if((iOffset > 1) && (charArrayText[iOffset - 1] == '/') && (charArrayText[iOffset - 2] == '<'))
            {
                if(iNumberOfUnbalancedEnds == 1)
                {
                    iEnd[0] = iOffset - 2;
                    return true;
                }
                iNumberOfUnbalancedEnds--;
            }

            // Resumes after this "name>" so the same occurrence is not found again.
            iStartOfString = iOffset + iTagLength;
            // An end tag before any start tag drives the count to -1 and ends the search as a
            // failure.
            if(iNumberOfUnbalancedEnds < 0)
            {
                break;
            }
        }
        // Failure is reported with -1 in both outputs as well as false.
        iStart[0] = -1;
        iEnd[0] = -1;
        return false;
    }

    public static final byte[] Quote( byte[] bByteArrayIn )
    {
        if(bByteArrayIn == null)
        {
            return null;
        }

        // Each input byte becomes at most two bytes, so twice the input length always fits. Works
        // byte by byte, so only single bytes equal to the four ASCII chars are escaped.
        byte bByteArrayOut[] = new byte[bByteArrayIn.length * 2];
        int iOffsetOut = 0;
        for(int iOffsetIn = 0;iOffsetIn < bByteArrayIn.length;iOffsetIn++)
        {
            switch(bByteArrayIn[iOffsetIn])
            {
            case '\\':
                bByteArrayOut[iOffsetOut++] = '\\';
                bByteArrayOut[iOffsetOut++] = '\\';
                break;
            case '/':
                bByteArrayOut[iOffsetOut++] = '\\';
                bByteArrayOut[iOffsetOut++] = '/';
                break;
            case '<':
                bByteArrayOut[iOffsetOut++] = '\\';
                bByteArrayOut[iOffsetOut++] = '<';
                break;
            case '>':
                bByteArrayOut[iOffsetOut++] = '\\';
                bByteArrayOut[iOffsetOut++] = '>';
                break;
            default:
                bByteArrayOut[iOffsetOut++] = bByteArrayIn[iOffsetIn];
                break;
            }
        }
        if(iOffsetOut == 0)
        {
            return "".getBytes();
        }
        // Trims the buffer to the bytes written; for "a/b" that is the 4 bytes of "a\/b".
        byte[] bByteArrayResult = new byte[iOffsetOut];
        System.arraycopy(bByteArrayOut, 0, bByteArrayResult, 0, iOffsetOut);
        return bByteArrayResult;
    }

    public final void Remove( int iIndex )
    {
        m_arrayCarrier.Remove(iIndex);
    }

    /**
     * Escapes '\' as two backslashes and each zero byte as '\' followed by byte 1, so the output
     * holds no zero bytes and RestoreNull can invert it. For bytes {'a', 0} the result is {'a',
     * '\', 1}.
     */
    public static final byte[] ReplaceNull(byte[] bByteArrayIn)
    {
        if(bByteArrayIn == null)
        {
            return null;
        }

        byte[] bByteArrayOut = new byte[bByteArrayIn.length * 2];
        int iOffsetOut = 0;
        for(int iOffsetIn = 0;iOffsetIn < bByteArrayIn.length;iOffsetIn++)
        {
            switch(bByteArrayIn[iOffsetIn])
            {
            case '\\':
                bByteArrayOut[iOffsetOut++] = '\\';
                bByteArrayOut[iOffsetOut++] = '\\';
                break;

            case 0:
                bByteArrayOut[iOffsetOut++] = '\\'; // 0 is written as '\' followed by byte 1.
                bByteArrayOut[iOffsetOut++] = 1;
                break;

            default:
                bByteArrayOut[iOffsetOut++] = bByteArrayIn[iOffsetIn];
            }
        }
        if(iOffsetOut == 0)
        {
            return "".getBytes();
        }
        byte[] bByteArrayResult = new byte[iOffsetOut];
        System.arraycopy(bByteArrayOut, 0, bByteArrayResult, 0, iOffsetOut);
        return bByteArrayResult;
    }

    /**
     * Reverses ReplaceNull: '\' then 1 becomes 0, and two backslashes become one; any other '\',
     * including one at the end, is copied as it is. The output never exceeds the input length, so
     * the buffer is sized to it.
     */
    public static final byte[] RestoreNull(byte[] bByteArrayIn)
    {
        if(bByteArrayIn == null)
        {
            return null;
        }

        byte[] bByteArrayOut = new byte[bByteArrayIn.length];
        int iOffsetOut = 0;
        for(int iOffsetIn = 0;iOffsetIn < bByteArrayIn.length;iOffsetIn++)
        {
            switch(bByteArrayIn[iOffsetIn])
            {
            case '\\':
                if(iOffsetIn + 1 < bByteArrayIn.length)
                {
                    if(bByteArrayIn[iOffsetIn + 1] == 1)
                    {
                        bByteArrayOut[iOffsetOut++] = 0;
                        iOffsetIn++;
                        break;
                    }
                    if(bByteArrayIn[iOffsetIn + 1] == '\\')
                    {
                        bByteArrayOut[iOffsetOut++] = '\\';
                        iOffsetIn++;
                        break;
                    }
                }
            // Also reached by falling through from the '\' case when neither pair matched, copying
            // that '\' alone.
            default:
                bByteArrayOut[iOffsetOut++] = bByteArrayIn[iOffsetIn];
            }
        }

        if(iOffsetOut == 0)
        {
            return "".getBytes();
        }
        byte[] bByteArrayResult = new byte[iOffsetOut];
        System.arraycopy(bByteArrayOut, 0, bByteArrayResult, 0, iOffsetOut);
        return bByteArrayResult;
    }

    /**
     * Reverses Quote: '\' followed by '\', '<', '>' or '/' yields that char, and any other '\'
     * stays, so "a\/b\q" becomes "a/b\q".
     */
    public static final byte[] UnQuote( byte[] bByteArrayIn )
    {
        if(bByteArrayIn == null)
        {
            return null;
        }
        byte bByteArrayOut[] = new byte[bByteArrayIn.length];
        int iOffsetOut = 0;
        for(int iOffsetIn = 0;iOffsetIn < bByteArrayIn.length;iOffsetIn++)
        {
            switch(bByteArrayIn[iOffsetIn])
            {
            case '\\':
                if((iOffsetIn + 1 < bByteArrayIn.length) && ((bByteArrayIn[iOffsetIn + 1] == '\\') || (bByteArrayIn[iOffsetIn + 1] == '<') || (bByteArrayIn[iOffsetIn + 1] == '>') || (bByteArrayIn[iOffsetIn + 1] == '/') ))
                {
                    bByteArrayOut[iOffsetOut++] = bByteArrayIn[iOffsetIn + 1];
                    iOffsetIn++;
                }
                else
                {
                    bByteArrayOut[iOffsetOut++] = bByteArrayIn[iOffsetIn];
                }
                break;
            default:
                bByteArrayOut[iOffsetOut++] = bByteArrayIn[iOffsetIn];
            }
        }
        if(iOffsetOut == 0)
        {
            return "".getBytes();
        }
        byte[] bByteArrayResult = new byte[iOffsetOut];
        System.arraycopy(bByteArrayOut, 0, bByteArrayResult, 0, iOffsetOut);
        return bByteArrayResult;
    }

    public final void SetName(String strName)
    {
        m_strName = strName;
    }

    public final void SetValue(String strValue)
    {
        m_strValue = strValue;
    }

    public final String GetName()
    {
        return m_strName;
    }

    public final String GetValue()
    {
        return m_strValue;
    }

    public final int GetEmbeddedCarrierCount()
    {
        return m_arrayCarrier.GetSize();
    }

    /**
     * Returns null when no embedded carrier has the name, which differs from an empty value
     * returning "".
     */
    public final String GetEmbeddedValue(String strName)
    {
        XYTextCarrier aEmbeddedCarrier = GetEmbeddedCarrier(strName);
        if(aEmbeddedCarrier != null)
        {
            return aEmbeddedCarrier.GetValue();
        }
        else
        {
            return null;
        }
    }

    public final String GetEmbeddedValue(int iIndex)
    {
        XYTextCarrier aEmbeddedCarrier = GetEmbeddedCarrier(iIndex);
        if(aEmbeddedCarrier != null)
        {
            return aEmbeddedCarrier.GetValue();
        }
        else
        {
            return null;
        }
    }

    /**
     * Out-of-range indexes, including the -1 from a failed name lookup, give null instead of
     * reaching the array.
     */
    public final XYTextCarrier GetEmbeddedCarrier(int iIndex)
    {
        int iNumberOfEmbeddedCarriers = m_arrayCarrier.GetSize();
        if((iIndex < 0) || (iIndex >= iNumberOfEmbeddedCarriers))
        {
            return null;
        }
        return (XYTextCarrier)m_arrayCarrier.GetAt(iIndex);
    }

    public final XYTextCarrier GetEmbeddedCarrier(String strName)
    {
        int iIndex = GetIndexOfEmbeddedCarrier(strName);
        return GetEmbeddedCarrier(iIndex);
    }

    /**
     * The first match wins, so with duplicate names later carriers are reachable only by index; -1
     * when none matches.
     */
    public final int GetIndexOfEmbeddedCarrier(String strName)
    {
        int iNumberOfEmbeddedCarriers = m_arrayCarrier.GetSize();
        for(int i = 0;i < iNumberOfEmbeddedCarriers;i++)
        {
            XYTextCarrier aTextCarrier = (XYTextCarrier)m_arrayCarrier.GetAt(i);
            if(aTextCarrier.GetName().equals(strName))
            {
                return i;
            }
        }
        return -1;
    }

    public final void Insert( int iIndex, XYTextCarrier aTextCarrier )
    {
        m_arrayCarrier.Insert(iIndex, aTextCarrier);
    }

    //Convert XYTextCarrier to its string format.
    public final String ToText()
    {
        StringBuffer sbBuffer = new StringBuffer(1024);
        // The name is written as it is; only the value goes through Quote, converted with the
        // platform default charset both ways. Embedded carriers append their own text recursively,
        // so name "t" with value "a/b" and one child "c" with value "1" gives
        // "<t>a\/b<c>1</c></t>".
        sbBuffer.append("<" + m_strName + ">");
        sbBuffer.append(new String(Quote(m_strValue.getBytes())));
        int iNumberOfEmbeddedCarriers = m_arrayCarrier.GetSize();
        for(int i = 0;i < iNumberOfEmbeddedCarriers;i++)
        {
            XYTextCarrier aTextCarrier = (XYTextCarrier)m_arrayCarrier.GetAt(i);
            sbBuffer.append(aTextCarrier.ToText());
        }
        sbBuffer.append("</" + m_strName + ">");
        return sbBuffer.toString();
    }

    public final void FromText(String strTextIn) throws Exception
    {
        // Name and value are replaced, but embedded carriers are appended to any already held.
        String[] strResults = ExtractNameValue(strTextIn);
        m_strName = strResults[0];
        // ExtractNameValue leaves the value escaped; UnQuote restores what ToText quoted.
        m_strValue = new String(UnQuote(strResults[1].getBytes()));
        if(!strResults[2].equals(""))
        {
            String strRemaining = strResults[2];
            while(true)
            {
                // Takes the first complete carrier off the remainder, and the string constructor
                // parses it recursively. ExtractCarrier throws if the remainder is shorter than 7
                // chars or does not start with '<', so trailing text after the last carrier fails
                // the whole parse.
                strResults = ExtractCarrier(strRemaining);
                if(strResults[0].equals("") == false)
                {
                    XYTextCarrier aTextCarrier = new XYTextCarrier(strResults[0]);
                    m_arrayCarrier.Add(aTextCarrier);
                    if(!strResults[1].equals(""))
                    {
                        strRemaining = strResults[1];
                        continue;
                    }
                }
                // Stops when no balanced carrier is found or nothing remains.
                break;
            }
        }
    }

}
