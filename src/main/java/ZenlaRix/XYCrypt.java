package ZenlaRix;

//********************************************************************************
// Scrambles data in place with a byte key: key driven byte swaps, a bit
// shuffle, then XOR passes over neighbouring bytes. ConvertData with
// bShuffleMode false reverses the steps in the opposite order.
//********************************************************************************
final class XYCrypt {

  // Bit masks; each bit appears exactly once
  static byte [] m_pDefaultShuffleKey = new byte [] {0x20,0x08,0x40,0x02,0x10,0x01,(byte)0x80,0x04};


  // ShuffleKey2
  byte [] m_pShuffleKey = new byte [8];

  //********************************************************************************
  //********************************************************************************
  XYCrypt(){

    // Set defaults
    for(int i = 0;i < 8;i++){
      m_pShuffleKey[i] = m_pDefaultShuffleKey[i];
    }
  }

  //********************************************************************************
  // Crypt and DeCrypt
  //********************************************************************************
  final void ConvertData(byte [] pbtData,byte [] pbtCryptKey,boolean bShuffleMode){

    if((pbtData == null) || (pbtData.length < 3) ||
       (pbtCryptKey == null) || (pbtCryptKey.length < 3)){
      return;
    }

    int i,j,k,  k2;
    int nSimpleModNumberOfTimes = 4;

    // The swap passes run over the longer of the data and the key
    int nIncrease = pbtCryptKey.length > pbtData.length ? pbtCryptKey.length : pbtData.length;

    while(true){

      if(bShuffleMode){
        // Execute the simple schema
        for(i = j = k = 0;i < nIncrease;i++,j++,k++){

          // Doing MOD (% operator)
          k2 = (  pbtCryptKey[k % pbtCryptKey.length] & 0xffff  ) % pbtData.length;

          byte bt = pbtData[j % pbtData.length];
          pbtData[j % pbtData.length] = pbtData[k2];
          pbtData[k2] = bt;
        }

        // Run shuffle schema
        Shuffle(pbtData,true,0);

        // Run simple mode now
        for(i = 1;i < pbtData.length;i++){
          for(j = i - 1,k = 0;(j >= 0) && (k < nSimpleModNumberOfTimes);j--,k++){
            // Doing MOD (% operator)
            k2 = (  pbtCryptKey[pbtCryptKey.length - j % pbtCryptKey.length - 1] & 0xffff  ) % i;

            pbtData[i] ^= pbtData[k2];
          }
        }
        for(i = pbtData.length - 2;i >= 0;i--){
          for(j = k = 0;((j + i + 1) < pbtData.length) && (k < nSimpleModNumberOfTimes);j++,k++){
            // Doing MOD (% operator)
            k2 = (  pbtCryptKey[(i + 1 + j) % pbtCryptKey.length] & 0xffff  ) % (pbtData.length - i - 1);

            pbtData[i] ^= pbtData[i + 1 + k2];
          }
        }

        return;

      } else {

        // Execute simple mode
        for(i = 0;i < pbtData.length - 1;i++){
          for(j = k = 0;((j + i + 1) < pbtData.length) && (k < nSimpleModNumberOfTimes);j++,k++){
            // Doing MOD (% operator)
            k2 = (  pbtCryptKey[(i + 1 + j) % pbtCryptKey.length] & 0xffff  ) % (pbtData.length - i - 1);

            pbtData[i] ^= pbtData[i + 1 + k2];
          }
        }
        for(i = pbtData.length - 1;i >= 1;i--){
          for(j = i - 1,k = 0;(j >= 0) && (k < nSimpleModNumberOfTimes);j--,k++){
            // Doing MOD (% operator)
            k2 = (pbtCryptKey[(pbtCryptKey.length - j % pbtCryptKey.length - 1)] & 0xffff) % i;

            pbtData[i] ^= pbtData[k2];
          }
        }

        // Undo the shuffle schema
        Shuffle(pbtData,false,0);

        // Execute the simple schema
        for(i = j = k = nIncrease - 1;i >= 0;i--,j--,k--){

          // Doing MOD (% operator)
          k2 = (  pbtCryptKey[k % pbtCryptKey.length] & 0xffff  ) % pbtData.length;

          byte bt = pbtData[j % pbtData.length];
          pbtData[j % pbtData.length] = pbtData[k2];
          pbtData[k2] = bt;
        }

        return;
      }
    }
  }

  //********************************************************************************
  //********************************************************************************
  final void SetShuffleKeyAt(int nIndex,byte btValue){
    if((nIndex >= 0) && (nIndex < 8)){
      m_pShuffleKey[nIndex] = btValue;
    }
  }

  //********************************************************************************
  //********************************************************************************
  final void Shuffle(byte [] pbtData,boolean bShuffleMode,int nDirection){

    int i,j,k, l, m,p;

    byte [] pbData = new byte[pbtData.length];

    for(i = 0;i < pbtData.length;i++){
      pbData[i] = (byte)0;
    }

    if(bShuffleMode){
      for(i = 0;i < pbtData.length;i++){
        for(j = 0;j < 8;j++){

          // Target bit number
          k = (8 - j) * pbtData.length - i - 1;

          // This will be the mask number
          l = k % 8;

          // This will be the target byte
          m = (k / 8 + nDirection) % pbtData.length;

          pbData[m] |= ((pbtData[(i + nDirection)%pbtData.length] & m_pShuffleKey[j]) != 0) ? m_pShuffleKey[l] : (byte)0;
        }
      }

    } else {
      for(i = 0;i < pbtData.length;i++){
        for(j = 0;j < 8;j++){

          // k - Bit number
          k = i * 8 + j;

          // m - byte number
          m = (pbtData.length - k % pbtData.length);

          // This will be the data bit 
          l = m * 8 - k / pbtData.length - 1;

          // This will be the index to mask bit
          p = l % 8;

          pbData[(l / 8 + nDirection) % pbtData.length] |= ((pbtData[(i + nDirection) % pbtData.length] & m_pShuffleKey[j]) != 0) ? m_pShuffleKey[p] : (byte)0;
        }
      }
    }

    // Copy back the scrambled buffer
    for(i = 0;i < pbtData.length;i++){
      pbtData[i] = pbData[i];
    }
  }
}
