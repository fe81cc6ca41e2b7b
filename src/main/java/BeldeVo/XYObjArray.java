/*
 * Keeps a growable array of object references plus an order flag (0 unsorted, positive ascending,
 * negative descending) that Find, Locate and Add use for binary search and ordered insertion.
 * Insert, SetAt, Push and a growing SetSize reset the flag to 0, while Add restores it after
 * inserting. The first m_nSize slots of the backing array are live and the rest are spare capacity
 * added in steps of m_nGrowBy. Sort orders the entries through SortIndex, a stable quicksort that
 * keeps pending ranges on a second XYObjArray used as a stack and draws pivots from
 * XYAPI.GetRandomInt. Every method except the constructors is synchronized on the instance.
 */
package BeldeVo;

public class XYObjArray
{
    /**
     * Slots past m_nSize may still hold references left by Pop, Remove or a shrinking SetSize.
     */
    int m_nSize = 0;
    int m_nGrowBy = 64;
    /**
     * Only the sign of this flag is ever tested.
     */
    int m_nSort = 0;
    Object[] m_pObj = null;
    
    /**
     * Both thresholds are static, so changing one affects every instance; Find binary-searches
     * only sorted arrays of at least nSearchThreshold entries, and SortIndex uses insertion sort
     * for ranges whose end minus start is below nSortThreshold.
     */
    public static int nSearchThreshold = 8;
    public static int nSortThreshold = 8;
    
    public XYObjArray()
    {
    }
    
    /**
     * A growBy of 0 or less makes SetSize return at once, leaving the array empty; 100 entries
     * with growBy 64 get ((100/64)+1)*64 = 128 slots.
     */
    public XYObjArray( Object[] array, int growBy )
    {
        SetSize( array.length, growBy );
        for( int n=0; n<m_nSize; n++)
        {
            m_pObj[n] = array[n];
        }
    }
    
    /**
     * The position comes from Locate, so a sorted array stays sorted and a new item goes after
     * equal ones, and an unsorted array gets the item appended; the saved flag is put back because
     * Insert clears it.
     */
    public synchronized final int Add(Object obj)
    {
        int nSort = m_nSort;
        int nPos = Locate( obj );
        Insert(nPos, obj);
        m_nSort = nSort;
        return nPos;
    }
    
    /**
     * Returns the index of an entry that compares equal to obj, or -1; obj must be Comparable.
     */
    public synchronized final int Find(Object obj)
    {
        if( m_pObj == null )
        {
            return -1;
        }
        Comparable item = (Comparable) obj;
        if( m_nSort != 0 && m_nSize >= nSearchThreshold )
        {
            // Both ends are tested first because the loop only probes positions strictly between
            // nBegin and nEnd.
            if( item.compareTo(m_pObj[0]) == 0 )
            {
                return 0;
            }
            if( item.compareTo(m_pObj[m_nSize-1]) == 0 )
            {
                return m_nSize-1;
            }
            int nBegin = 0;
            int nEnd = m_nSize-1;
            // Example, ascending with 10 entries and the match at index 7: probe 4 (item larger,
            // nBegin=4), then 6 (nBegin=6), then 7, which matches; with duplicates the match found
            // need not be the first.
            while( nEnd-nBegin > 1 )
            {
                int nPos = (nEnd+nBegin)/2;
                if( item.compareTo( m_pObj[nPos] )==0 )
                {
                    return nPos;
                }
                else if(  m_nSort>0 )
                {
                    if( item.compareTo( m_pObj[nPos])>0 )
                    {
                        nBegin = nPos;
                    }
                    else
                    {
                        nEnd = nPos;
                    }
                }
                else
                {
                    if( item.compareTo( m_pObj[nPos])<0 )
                    {
                        nBegin = nPos;
                    }
                    else
                    {
                        nEnd = nPos;
                    }
                }
            }
            return -1;
        }
        else
        {
            for( int n=0; n<m_nSize; n++)
            {
                if( item.compareTo(m_pObj[n]) == 0 )
                {
                    return n;
                }
            }
            return -1;
        }
    }
    
    public synchronized final Object GetAt(int nIndex)
    {
        // A null result means either an index outside 0..m_nSize-1 or a stored null.
        return ( (nIndex >= 0 && nIndex < m_nSize)?m_pObj[nIndex]:null);
    }
    
    public synchronized final Object[] GetDataPtr()
    {
        // This is the backing array itself: its length can exceed GetSize, and writes through it
        // do not update m_nSort.
        return m_pObj;
    }
    
    public synchronized final int GetSize()
    {
        return m_nSize;
    }
    
    public synchronized final int Insert(int nPos, Object obj)
    {
        if( nPos < 0 || nPos > m_nSize )
            return -1;
        else
        {
            m_nSort = 0;
            if( nPos == m_nSize && m_pObj != null && nPos < m_pObj.length )
            {
                m_pObj[nPos] = obj;
            }
            else
            {
                // Capacity is m_nGrowBy for the first allocation, the same length when there is
                // room but the insert is not at the end, otherwise one grow step more; 64 full
                // slots and an insert at 10 give 128 slots with 0..9 copied, obj at 10 and the old
                // 10..63 at 11..64.
                int nAddSize = (m_pObj==null?m_nGrowBy:(m_nSize<m_pObj.length?m_pObj.length:m_pObj.length+m_nGrowBy));
                Object[] pTmp = new Object[nAddSize];
                pTmp[nPos] = obj;
                if( m_pObj != null )
                {
                    if( nPos > 0 )
                    {
                        System.arraycopy( m_pObj, 0, pTmp, 0, nPos );
                    }
                    if( nPos < m_nSize )
                    {
                        System.arraycopy( m_pObj, nPos, pTmp, nPos+1, m_nSize-nPos );
                    }
                }
                m_pObj = pTmp;
            }
        }
        m_nSize++;
        return nPos;
    }
    
    /**
     * For an unsorted or empty array the insertion point is m_nSize, the end.
     */
    public synchronized final int Locate(Object obj)
    {
        if( m_nSort != 0 && m_nSize != 0 )
        {
            Comparable item = (Comparable) obj;
            int nBegin = 0;
            int nEnd = m_nSize-1;
            int nPos = (nEnd+nBegin)/2;
            // The range narrows to two adjacent entries; an item equal to the probe moves nBegin
            // right, so the result lies after any equal entries.
            while( nEnd-nBegin > 1 )
            {
                nPos = (nEnd+nBegin)/2;
                if( m_nSort>0 )
                {
                    if( item.compareTo( m_pObj[nPos])<0 )
                    {
                        nEnd = nPos;
                    }
                    else
                    {
                        nBegin = nPos;
                    }
                }
                else
                {
                    if( item.compareTo( m_pObj[nPos])>0 )
                    {
                        nEnd = nPos;
                    }
                    else
                    {
                        nBegin = nPos;
                    }
                }
            }
            // Example, ascending 10, 20, 30, 40 and item 20: probe 1 (not less, nBegin=1), probe 2
            // (less, nEnd=2); 20 is not below 20 but is below 30, so 2 is returned, after the
            // existing 20. A single entry gives 0 or 1.
            if( m_nSort>0 )
            {
                if( item.compareTo( m_pObj[nBegin])<0 )
                {
                    return nBegin;
                }
                else if( item.compareTo( m_pObj[nEnd])<0 )
                {
                    return nEnd;
                }
                else
                {
                    return nEnd+1;
                }
            }
            else 
            {
                if( item.compareTo( m_pObj[nBegin])>0 )
                {
                    return nBegin;
                }
                else if( item.compareTo( m_pObj[nEnd])>0 )
                {
                    return nEnd;
                }
                else
                {
                    return nEnd+1;
                }
            }
        }
        return m_nSize;
    }
    
    /**
     * The slot is not cleared and m_nSort is left as it is.
     */
    public synchronized final Object Pop()
    {
        if( m_nSize == 0 )
        {
            return null;
        }
        m_nSize--;
        return m_pObj[m_nSize];
    }
    
    public synchronized final void Push(Object obj)
    {
        Insert(m_nSize, obj);
    }
    
    public synchronized final int Remove(int nPos)
    {
        if( nPos < 0 || nPos >= m_nSize )
        {
            return -1;
        }
        // The entries after nPos are copied out and back one slot lower, the last old slot keeps
        // its reference, and the order flag stays because the order is unchanged. The new size is
        // returned, not the position.
        int nRemainer = m_nSize-nPos-1;
        if( nRemainer>0 )
        {
            Object[] pTmp = new Object[nRemainer];
            System.arraycopy( m_pObj, nPos+1, pTmp, 0, nRemainer );
            System.arraycopy( pTmp, 0, m_pObj, nPos, nRemainer  );
        }
        m_nSize--;
        return m_nSize;
    }
    
    /**
     * Only existing entries can be replaced; any replacement marks the array unsorted.
     */
    public synchronized final int SetAt(int nPos, Object obj)
    {
        if( nPos >= 0 && nPos < m_nSize )
        {
            m_nSort = 0;
            m_pObj[nPos] = obj;
            return nPos;
        }
        else
            return -1;
    }
    
    public synchronized final void SetSize(int nNewSize, int nGrowBy)
    {
        // A negative size or a grow step of 0 or less is ignored.
        if( nNewSize < 0 || nGrowBy <=0 )
            return;
        if( nNewSize > m_nSize )
            m_nSort = 0;
        m_nGrowBy = nGrowBy;
        int nMaxSize = (m_pObj == null)?0:m_pObj.length;
        // A new array is made when the size exceeds capacity or falls more than one grow step
        // below it; otherwise only m_nSize changes. With capacity 256 and step 64, size 200 stays
        // in place and size 100 moves to 128 slots.
        if( nNewSize < nMaxSize - m_nGrowBy || nNewSize > nMaxSize )
        {
            int nCopySize = (nNewSize > m_nSize)? m_nSize:nNewSize;
            // m_nSize is set first because the new capacity, the smallest multiple of m_nGrowBy
            // above the size, is computed from it.
            m_nSize = nNewSize;
            Object[] pTmp = new Object[((m_nSize/m_nGrowBy)+1)*m_nGrowBy];
            if( nCopySize > 0 )
            {
                System.arraycopy( m_pObj, 0, pTmp, 0, nCopySize );
            }
            m_pObj = pTmp;
        }
        else
            m_nSize = nNewSize;
    }
    
    public synchronized final void SetSort(int nFlag)
    {
        if( nFlag != m_nSort )
        {
            Sort( nFlag );
        }
    }
    
    public synchronized final void Sort(int nFlag)
    {
        if( m_nSize == 0 )
        {
            m_nSort = nFlag;
            return;
        }
        // A zero nFlag returns here as well, so m_nSort keeps its old value.
        if( (nFlag > 0 && m_nSort > 0) || (nFlag < 0 && m_nSort < 0) || nFlag == 0 )
        {
            return;
        }
        Object[] pTmp = new Object[m_pObj.length]; 
        // Positions are sorted rather than the objects, and a new backing array of the same
        // capacity is then filled in that order.
        int[] pIndex = new int[m_nSize];
        for( int n=0; n<m_nSize; n++)
        {
            pIndex[n] = n;
        }
        SortIndex( pIndex, nFlag );
        for( int n=0; n<m_nSize; n++)
        {
            pTmp[n] = m_pObj[pIndex[n]];
        }
        m_pObj = pTmp;
        m_nSort = nFlag;
    }
    
    /**
     * Reorders the first m_nSize entries of pIndex so that m_pObj[pIndex[k]] runs in nFlag's
     * direction; pIndex must have at least m_nSize entries.
     */
    public synchronized final void SortIndex(int[] pIndex, int nFlag)
    {
        if( m_nSize == 0 || nFlag == 0 )
        {
            return;
        }
        XYObjArray arItem = new XYObjArray();
        // pSave holds each pIndex slot's starting position and moves with it in every swap. Equal
        // objects are ordered by it, which keeps their relative order and makes every pair of
        // entries differ from the pivot.
        int[] pSave = new int[m_nSize];
        for( int n=0; n<m_nSize; n++)
        {
            pSave[n] = n;
        }
        // Each range is pushed start then end, so the end pops first.
        arItem.Push( new Integer(0) );
        arItem.Push( new Integer(m_nSize-1) );
        while( arItem.GetSize() > 0 )
        {
            int nJ = ((Integer) arItem.Pop()).intValue();
            int nI = ((Integer) arItem.Pop()).intValue();
            // With the default threshold 8, ranges of up to 8 entries are finished by shifting
            // each entry left past those that must follow it.
            if( nJ-nI < nSortThreshold )
            {
                for( int p=nI+1; p<=nJ; p++)
                {
                    int tmp = pIndex[p];
                    int save = pSave[p];
                    int q=p-1;
                    Comparable item = (Comparable) m_pObj[tmp];
                    if( nFlag>0 )
                    {
                        while( q>=nI && 
                               (item.compareTo(m_pObj[pIndex[q]])<0  
                                || (pSave[q]>save && item.compareTo(m_pObj[pIndex[q]])==0 )) )
                        {
                            q--;
                        }
                    }
                    else
                    {
                        while( q>=nI && (item.compareTo(m_pObj[pIndex[q]])>0 
                                || (pSave[q]>save && item.compareTo(m_pObj[pIndex[q]])==0 )) )
                        {
                            q--;
                        }
                    }
                    if( q+1 < p )
                    {
                        for( int s=p; s>q+1; s--)
                        {
                            pIndex[s] = pIndex[s-1];
                            pSave[s] = pSave[s-1];
                        }
                        pIndex[q+1] =tmp;
                        pSave[q+1] = save;
                    }
                }
                continue;
            }
            // The pivot lies in nI+1..nJ and is moved to nI; for nI=0 and nJ=20 that is 1 plus a
            // remainder from 0 to 19, never negative because GetRandomInt is not.
            int nPivot = nI+XYAPI.GetRandomInt(Integer.MAX_VALUE)%(nJ-nI)+1;
            int keep = pIndex[nI];
            pIndex[nI] = pIndex[nPivot];
            pIndex[nPivot] = keep;
            keep = pSave[nI];
            pSave[nI] = pSave[nPivot];
            pSave[nPivot] = keep;
            Comparable item = (Comparable) m_pObj[pIndex[nI]];
            // The three compare-and-swaps leave the median of slots nI, nI+1 and nJ at nI as the
            // pivot. Slot nI+1 then comes before it and nJ after it, which stops both scans inside
            // nI+1..nJ.
            if( nFlag > 0 )
            {
                // arrange m_pObj[nI+1] <= m_pObj[nI] <= m_pObj[nJ]
                // first sort m_pObj[nI] & m_pObj[nI+1]
                if( item.compareTo(m_pObj[pIndex[nI+1]])<0 ||
                   (pSave[nI+1]>pSave[nI] && item.compareTo(m_pObj[pIndex[nI+1]])==0) )
                {
                    keep = pIndex[nI];
                    pIndex[nI] = pIndex[nI+1];
                    pIndex[nI+1] = keep;
                    keep = pSave[nI];
                    pSave[nI] = pSave[nI+1];
                    pSave[nI+1] = keep;
                    item = (Comparable) m_pObj[pIndex[nI]];
                }
                // then sort m_pObj[nI] & m_pObj[nJ]
                if( item.compareTo(m_pObj[pIndex[nJ]])>0 ||
                   (pSave[nI] > pSave[nJ] && item.compareTo(m_pObj[pIndex[nJ]])==0) )
                {
                    keep = pIndex[nI];
                    pIndex[nI] = pIndex[nJ];
                    pIndex[nJ] = keep;
                    keep = pSave[nI];
                    pSave[nI] = pSave[nJ];
                    pSave[nJ] = keep;
                    item = (Comparable) m_pObj[pIndex[nI]];
                }
                // then sort m_pObj[nI] & m_pObj[nI+1]
                if( item.compareTo(m_pObj[pIndex[nI+1]])<0 ||
                   (pSave[nI+1]>pSave[nI] && item.compareTo(m_pObj[pIndex[nI+1]])==0) )
                {
                    keep = pIndex[nI];
                    pIndex[nI] = pIndex[nI+1];
                    pIndex[nI+1] = keep;
                    keep = pSave[nI];
                    pSave[nI] = pSave[nI+1];
                    pSave[nI+1] = keep;
                    item = (Comparable) m_pObj[pIndex[nI]];
                }
            }
            else 
            {
                // arrange m_pObj[nI+1] >= m_pObj[nI] >= m_pObj[nJ]
                // first sort m_pObj[nI] & m_pObj[nI+1]
                if( item.compareTo(m_pObj[pIndex[nI+1]])>0 ||
                   (pSave[nI+1]>pSave[nI] && item.compareTo(m_pObj[pIndex[nI+1]])==0) )
                {
                    keep = pIndex[nI];
                    pIndex[nI] = pIndex[nI+1];
                    pIndex[nI+1] = keep;
                    keep = pSave[nI];
                    pSave[nI] = pSave[nI+1];
                    pSave[nI+1] = keep;
                    item = (Comparable) m_pObj[pIndex[nI]];
                }
                // then sort m_pObj[nI] & m_pObj[nJ]
                if( item.compareTo(m_pObj[pIndex[nJ]])<0 ||
                   (pSave[nI] > pSave[nJ] && item.compareTo(m_pObj[pIndex[nJ]])==0) )
                {
                    keep = pIndex[nI];
                    pIndex[nI] = pIndex[nJ];
                    pIndex[nJ] = keep;
                    keep = pSave[nI];
                    pSave[nI] = pSave[nJ];
                    pSave[nJ] = keep;
                    item = (Comparable) m_pObj[pIndex[nI]];
                }
                // then sort m_pObj[nI] & m_pObj[nI+1]
                if( item.compareTo(m_pObj[pIndex[nI+1]])>0 ||
                   (pSave[nI+1]>pSave[nI] && item.compareTo(m_pObj[pIndex[nI+1]])==0) )
                {
                    keep = pIndex[nI];
                    pIndex[nI] = pIndex[nI+1];
                    pIndex[nI+1] = keep;
                    keep = pSave[nI];
                    pSave[nI] = pSave[nI+1];
                    pSave[nI+1] = keep;
                    item = (Comparable) m_pObj[pIndex[nI]];
                }
            }
            // nLeft passes entries that belong before the pivot and nRight those that belong after
            // it, and the out-of-place pair where both stop is swapped.
            int nLeft = nI+1;
            int nRight = nJ;
            while( true )
            {
                if( nFlag>0 )
                {
                    while( item.compareTo(m_pObj[pIndex[nLeft]])>0 || 
                          (pSave[nLeft]<pSave[nI] && item.compareTo(m_pObj[pIndex[nLeft]])==0) )
                    {
                        nLeft++;
                    }
                    while( item.compareTo(m_pObj[pIndex[nRight]])<0 ||
                          (pSave[nI]<pSave[nRight] && item.compareTo(m_pObj[pIndex[nRight]])==0) )
                    {
                        nRight--;
                    }
                }
                else 
                {
                    while( item.compareTo(m_pObj[pIndex[nLeft]])<0 || 
                          (pSave[nLeft]<pSave[nI] && item.compareTo(m_pObj[pIndex[nLeft]])==0) )
                    {
                        nLeft++;
                    }
                    while( item.compareTo(m_pObj[pIndex[nRight]])>0 ||
                          (pSave[nI]<pSave[nRight] && item.compareTo(m_pObj[pIndex[nRight]])==0) )
                    {
                        nRight--;
                    }
                }
                // Once the scans cross, nRight is the pivot's final slot, and each side with at
                // least two entries is pushed; Add on the unsorted stack appends just as Push
                // would.
                if( nLeft > nRight )
                {
                    keep = pIndex[nI];
                    pIndex[nI] = pIndex[nRight];
                    pIndex[nRight] = keep;
                    keep = pSave[nI];
                    pSave[nI] = pSave[nRight];
                    pSave[nRight] = keep;
                    if( nI < nRight-1 )
                    {
                        arItem.Add( new Integer(nI) );
                        arItem.Add( new Integer(nRight-1) );
                    }
                    if( nRight+1 < nJ )
                    {
                        arItem.Add(new Integer(nRight+1));
                        arItem.Add(new Integer(nJ));
                    }
                    break;
                }
                else
                {
                    keep = pIndex[nLeft];
                    pIndex[nLeft] = pIndex[nRight];
                    pIndex[nRight] = keep;
                    keep = pSave[nLeft];
                    pSave[nLeft] = pSave[nRight];
                    pSave[nRight] = keep;
                }
            }
        }
        return;
    }
}
