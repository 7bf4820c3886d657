/*
 * Unsigned multi-precision arithmetic on int arrays that hold 32-bit words least significant
 * first, with each value's word count passed beside its array, building up to modular
 * exponentiation with buffers sized from 65-word values. add and sub leave their results in the
 * shared buffers mBigIntAddResult and mBigIntSubResult and return the trimmed length, so callers
 * copy the words out before the next add or sub. mult, sqr and div return new arrays, and div also
 * leaves its remainder in mMultConst. montInit returns the Montgomery constant and, through div,
 * leaves R squared mod the modulus in mMultConst, where R is 2^(32 * modulus size); modExp and
 * modExpWindowMont call it before they read mMultConst. The Karatsuba routines write their product
 * into mTemp, which modExp then hands to montReduction, so calls on one instance must not overlap.
 */
package com.dalleria.ks2;

public class KSBigInt {
    /**
     * 65 words: 64 for a 2048-bit value plus one spare; the scratch buffers below use 2 * 65 + 1 =
     * 131 words, so a double-width product with a carry word fits.
     */
    public static final int RSA_INT_SIZE = (2048/32 + 1);
    public static final int BIGINT_MAX_SIZE = RSA_INT_SIZE;

    static final int MASKMSB = 0x80000000 ;
    static final int MASK32 = 0xFFFFFFFF ;
    static final int MASK16 = 0x0000FFFF ;

    static final int WORD_BITLENGTH = 32 ;
    static final int MAX_PRECOMPUTATION = 64 ;
    /**
     * ANDing an int with this long zero-extends it, so x & LONG32 reads a word as unsigned; sums
     * and products of such words are then shifted down with >>> to take the carry.
     */
    static final long LONG32 = 0xFFFFFFFFL ;

    /**
     * Receives the double-width product from multKaratsuba and sqrKaratsuba, which montReduction
     * then reads, and the quotient copied in by montInit.
     */
    int[] mTemp;
    /**
     * Holds the remainder of the last div, shifted back by its normalization; after montInit this
     * is R^2 mod the modulus.
     */
    int[] mMultConst;
    /**
     * Result buffers of sub and add respectively; every call overwrites them, so callers copy the
     * returned number of words out before the next call.
     */
    int[] mBigIntSubResult = new int[BIGINT_MAX_SIZE * 2 + 1];
    int[] mBigIntAddResult = new int[BIGINT_MAX_SIZE * 2 + 1];

    public KSBigInt(){
        mTemp = new int[BIGINT_MAX_SIZE * 2 + 1];
        mMultConst = new int[BIGINT_MAX_SIZE + 1];
    }

    /**
     * Trims high zero words, keeping at least one, then counts the bytes used in the top word.
     * Example: size 2 with words {0x1, 0x00012345} has a zero top byte, so it returns 2 * 4 - 1 =
     * 7. A zero value gives 1.
     */
    public static int getByteLength(int[] bigInt, int inputSize){
        while(inputSize > 1 && bigInt[inputSize -1] == 0){
            inputSize--;
        }

        if( (bigInt[inputSize - 1] & 0xFF000000) != 0){
            return inputSize << 2;
        }
        if((bigInt[inputSize - 1] & 0x00FF0000) != 0){
            return (inputSize << 2) - 1;
        }
        if( ( bigInt[inputSize - 1] & 0x0000FF00 ) != 0 ){
            return (inputSize << 2) - 2;
        }
        return (inputSize << 2) - 3;
    }

    /**
     * Orders by size first, so operands must already be trimmed for the result to reflect
     * magnitude: a 3-word value whose top word is zero still compares greater than any 2-word
     * value. Equal sizes are compared as unsigned words from the top; returns 1, -1 or 0.
     */
    public int compare(int[] A, int sizeA, int[] B, int sizeB){
        if(sizeA > sizeB){
            return 1;
        }

        if(sizeA < sizeB){
            return -1;
        }

        for(int ii=sizeA - 1; ii >= 0; ii--){
            if((A[ii] & LONG32) > ( B[ii] & LONG32 )){
                return 1;
            }
            if((A[ii] & LONG32)  < (B[ii] & LONG32)){
                return -1;
            }

        }

        return 0;

    }

    /**
     * Walks the shorter operand alongside the longer one, then carries through the rest of the
     * longer one. Example: {0xFFFFFFFF} + {1} leaves word 0 as 0 with carry 1, so the buffer holds
     * {0, 1} and 2 is returned.
     */
    public int add(int[] inputA, int inputASize, int[] inputB, int inputBSize){
        long carry = 0; // 0x00000001 : 1bit

        int[] pMaxInput;
        int maxSize;

        int[] pMinInput;
        int minSize;

        if(inputASize >= inputBSize){
            pMaxInput = inputA;
            maxSize = inputASize;
            pMinInput = inputB;
            minSize = inputBSize;

        }else{
            pMaxInput = inputB;
            maxSize = inputBSize;
            pMinInput = inputA;
            minSize = inputASize;
        }

        // One extra word for a final carry out of the longer operand.
        int outputSize = maxSize + 1;
        carry = 0;

        int i;
        for(i=0; i < minSize; i++){
            // Two words plus a 1-bit carry stay below 2^33, so the long cannot overflow.
            carry += (pMinInput[i] & LONG32) + (pMaxInput[i] & LONG32);
            mBigIntAddResult[i] = (int)(carry & LONG32);
            carry >>>= WORD_BITLENGTH;
        }

        for(; i < outputSize - 1; i++){
            carry += pMaxInput[i] & LONG32;
            mBigIntAddResult[i] = (int)(carry & LONG32);
            carry >>>= WORD_BITLENGTH;
        }


        if(carry != 0){
            mBigIntAddResult[i] = (int) carry;
        }else{
            mBigIntAddResult[i] = 0;
        }


        // Trims high zero words but keeps one, so a zero sum comes back as one zero word.
        while(mBigIntAddResult[outputSize - 1] == 0 && outputSize > 1){
            outputSize--;
        }

        return outputSize;
    }


    /**
     * Writes A - B into mBigIntSubResult only when compare finds A > B, so sizes must be trimmed;
     * A == B yields one zero word and length 1, and A < B returns -1 without writing anything.
     */
    public int sub(int[] inputA, int inputASize, int[] inputB, int inputBSize){

        long carry = 0;

        int res = compare(inputA, inputASize, inputB, inputBSize);
        if(res == 1){
        }else if(res == 0){
            mBigIntSubResult[0] = 0;
            return 1;
        }else{
            return -1;
        }

        int[] pMaxInput;
        int maxSize;

        int[] pMinInput;
        int minSize;

        pMaxInput = inputA;
        maxSize = inputASize;
        pMinInput = inputB;
        minSize = inputBSize;

        int outputSize = maxSize;
        // Subtracts as A + ~B + 1: the starting carry of 1 supplies the +1, and a carry out of 1
        // from a word means no borrow into the next.
        carry = 1;
        int i;
        for(i=0; i < minSize; i++){
            carry += (~pMinInput[i] & LONG32) + (pMaxInput[i] & LONG32);
            mBigIntSubResult[i] = (int)(carry & LONG32);
            carry >>>= WORD_BITLENGTH;
        }

        // Past B's words, carry 0 means a pending borrow: the word of A is decremented, and the
        // borrow keeps going only through zero words, which become 0xFFFFFFFF.
        for(; i < outputSize; i++){
            mBigIntSubResult[i] = (carry != 0) ? pMaxInput[i] : pMaxInput[i] - 1;
            carry = (carry == 0 && pMaxInput[i] == 0) ? 0 : 1;
        }

        mBigIntSubResult[i] = 0;

        while(mBigIntSubResult[outputSize - 1] == 0 && outputSize > 1){
            outputSize--;
        }

        return outputSize;
    }

    /**
     * Schoolbook product into a fresh array of inputASize + inputBSize words, left untrimmed.
     */
    public int[] mult(int[] inputA, int inputASize, int[] inputB, int inputBSize){

        int[] output = new int[inputASize + inputBSize];

        long carry = 0;
        long product = 0;
        for(int i = 0; i < inputASize; i++ ){
            carry = 0;
            for(int j = 0 ; j < inputBSize; j++){
                // The largest value here is (2^32 - 1)^2 plus two words, exactly 2^64 - 1, so the
                // unsigned arithmetic with >>> keeps every bit.
                carry += (inputB[j] & LONG32) * (inputA[i] & LONG32) + (output[i+j] & LONG32);

                output[i+j] = (int)(carry & LONG32);
                carry >>>= WORD_BITLENGTH;
            }
            // Row i wrote earlier only up to index i - 1 + inputBSize, so this top word is still
            // zero and is assigned rather than added.
            output[i+inputBSize] = (int)(carry & LONG32);
        }

        return output;
    }

    /**
     * Long division one 32-bit quotient word at a time: the divisor is shifted left until its top
     * bit is set and the dividend by the same bits, each quotient word is estimated from the top
     * dividend words and corrected, then q times the divisor is subtracted, with an add-back if
     * that went negative. Returns the quotient in a fresh array of sizeInput * 4 words and leaves
     * the remainder in mMultConst. It reads tempDivider[sizeDivider - 2], so the trimmed divisor
     * needs at least two words.
     */
    public int[] div(int[] input, int sizeInput, int[] divider, int sizeDivider){
        int normalization = 0;
        int[] tempDivider = new int[BIGINT_MAX_SIZE + 1];
        int[] tempB = new int[BIGINT_MAX_SIZE * 2 + 1];

        int[] quotient = new int[sizeInput << 2];
        int[] triple = new int[3];

        long carry = 0 ;
        int tempadd = 0;

        // Works on copies: the divisor here and the dividend on the next line, which gains one
        // word for bits shifted out of its top, so the caller's arrays keep their values.
        System.arraycopy(divider, 0, tempDivider, 0, sizeDivider);
        input = java.util.Arrays.copyOf(input, sizeInput + 1);

        while(tempDivider[sizeDivider - 1] == 0){
            sizeDivider--;
        }

        // Shifts one bit per pass, top word first; a lower word's top bit goes to the word above,
        // which was already shifted and so has a zero low bit for ^= 1 to set.
        while((tempDivider[sizeDivider -1] & MASKMSB) == 0 ){
            for(int ii = sizeDivider - 1; ii >= 0; ii--){
                if((tempDivider[ii] & MASKMSB) != 0){
                    tempDivider[ii + 1] ^= 1;
                }

                tempDivider[ii] <<= 1;
            }
            normalization++;
        }

        // Same shift of the dividend by normalization bits, top word first; input[ii + 1] is
        // already shifted, so its low bits are zero and ^= places the bits carried out of
        // input[ii].
        if(normalization > 0){
            input[sizeInput] = 0;
            for(int ii = sizeInput - 1; ii >= 0; ii--){
                input[ii + 1] ^= (input[ii] >>> (WORD_BITLENGTH - normalization));
                input[ii] <<= normalization;
            }
            sizeInput++;
        }

        while(input[sizeInput - 1] == 0){
            sizeInput--;
        }
        // If the top dividend word is not below the top divisor word, the zero word above is
        // counted in, so the first estimate divides a two-word value whose high word is smaller
        // than the divisor's top word.
        if((input[sizeInput - 1] & LONG32) >= (tempDivider[sizeDivider - 1] & LONG32)){
            sizeInput++;
        }

        if(sizeInput >= sizeDivider){
            for(int ii = 0; ii < sizeDivider; ii++){
                tempB[ii + sizeInput - sizeDivider] = tempDivider[ii];
            }
        }

        int[] tripleTemp = new int[3];
        int ii;

        // Each pass fixes quotient word ii - sizeDivider from dividend words ii, ii - 1 and ii -
        // 2. Words of tempB below ii - sizeDivider have not been written yet, because passes move
        // downward, so they stay zero for the subtraction.
        for(ii = sizeInput - 1; ii >= sizeDivider; ii--){
            // Equal top words would make the two-word division overflow 32 bits, so the estimate
            // is capped at 0xFFFFFFFF and left to the corrections below.
            if(input[ii] == tempDivider[sizeDivider - 1]){
                quotient[ii - sizeDivider] = 0xFFFFFFFF;
            }else{
                // div64 shifts its q argument left 32 times, so the zero passed in from the fresh
                // quotient array does not affect the estimate.
                quotient[ii - sizeDivider] = div64(quotient[ii-sizeDivider], input[ii], input[ii-1], tempDivider[sizeDivider - 1]);
            }

            // Forms q times the top two divisor words as a three-word value; while it exceeds the
            // top three dividend words, q is too large and is lowered by one.
            carry = (quotient[ii - sizeDivider] & LONG32) * (tempDivider[sizeDivider - 2] & LONG32);

            triple[0] = (int)(carry & LONG32);
            carry >>>= WORD_BITLENGTH;

            carry += (quotient[ii - sizeDivider] & LONG32) * (tempDivider[sizeDivider - 1] & LONG32);
            triple[1] = (int)(carry & LONG32) ;
            triple[2] = (int)(carry >>> WORD_BITLENGTH);

            System.arraycopy(input, ii - 2, tripleTemp, 0 ,3);

            while(compare(triple, 3, tripleTemp, 3) > 0){

                quotient[ii - sizeDivider]--;
                carry = (quotient[ii - sizeDivider] & LONG32) * (tempDivider[sizeDivider - 2] & LONG32);
                triple[0] = (int)(carry & LONG32);
                carry >>>= WORD_BITLENGTH;
                carry += (quotient[ii - sizeDivider] & LONG32) * (tempDivider[sizeDivider - 1] & LONG32);

                triple[1] = (int)(carry & LONG32);
                triple[2] = (int)(carry >>> WORD_BITLENGTH);
            }

            // tempB[ii - sizeDivider .. ii] receives q times the divisor; each step writes its
            // high half into the next word, which the following step reads as its carry.
            tempB[ii - sizeDivider] = 0;
            int jj;
            for(jj = 0; jj < sizeDivider; jj++){
                carry = (quotient[ii-sizeDivider] & LONG32) * (tempDivider[jj] & LONG32) + (tempB[jj + ii -sizeDivider] & LONG32);
                tempB[jj+ii-sizeDivider] = (int)(carry & LONG32);
                tempB[jj + ii - sizeDivider + 1] = (int)(carry >>> WORD_BITLENGTH);
            }

            // Subtracts tempB from dividend words 0..ii as input + ~tempB + 1; a final carry of 0
            // means the result went below zero.
            carry = 1;
            for(jj = 0; jj <= ii; jj++){
                carry += (~tempB[jj] & LONG32) + (input[jj] & LONG32);
                input[jj] = (int)(carry & LONG32);
                carry >>>= WORD_BITLENGTH;
            }

            // Add-back: the divisor is placed at the same word offset in tempB, added over words
            // 0..ii with carry starting at 0, and the quotient word is lowered by one.
            if(carry == 0){
                for(jj = 0; jj < sizeDivider; jj++){
                    tempB[jj + ii - sizeDivider] = tempDivider[jj];
                }
                for(jj = 0; jj <= ii; jj++){
                    carry += (tempB[jj] & LONG32) + (input[jj] & LONG32);
                    input[jj] = (int)(carry & LONG32);
                    carry >>>= WORD_BITLENGTH;
                }
                quotient[ii - sizeDivider]--;
            }

        }

        // The remainder is the low sizeDivider words of the reduced dividend; shifting right by
        // normalization undoes the scaling, each word taking the low bits of the word above into
        // its high bits.
        System.arraycopy(input, 0, mMultConst, 0, sizeDivider);

        if(normalization != 0){
            mMultConst[0] >>>= normalization;
            for(ii = 1; ii < sizeDivider; ii++){
                mMultConst[ii - 1] ^= (mMultConst[ii] << (WORD_BITLENGTH - normalization));
                mMultConst[ii] >>>= normalization;
            }
            return quotient;
        }else{
            return quotient;
        }
    }

    public int[] div(int[] input, int[] divider){
        return div(input, input.length, divider, divider.length);
    }

    /**
     * Shift-and-subtract division of the two-word value inputHi:inputLo by divider over 32 passes,
     * one quotient bit per pass, with inputHi holding the running remainder; div calls it only
     * when the high word differs from the divisor's top word.
     */
    public int div64(int q, int inputHi, int inputLo, int divider){

        int i;
        int quotient = q;
        // carry flags that the bit about to leave inputHi on the next shift is 1; the remainder
        // then reaches at least 2^32, above any divider, so that pass subtracts without comparing.
        int carry = (inputHi & MASKMSB);
        for(i = 1 ; i <= WORD_BITLENGTH; i++){
            inputHi = (((inputHi << 1) ^ ((inputLo >>> (WORD_BITLENGTH - i )) & 1)));
            quotient <<= 1;
            if(carry != 0){
                quotient ^= 1;
                inputHi -= divider;
                carry = 0;
            }
            if((inputHi & MASKMSB) != 0){
                if((inputHi & LONG32) >= (divider & LONG32)){
                    quotient ^= 1;
                    inputHi -= divider;
                }else{
                    // Top bit set but still below divider: the next shift pushes that bit out,
                    // which the flag records.
                    carry = 1;
                }
            }
        }

        return quotient;
    }

    /**
     * Squares by computing each cross product input[jj] * input[ii] with jj < ii once, doubling
     * them with a one-bit left shift, then adding each word's own square on the diagonal. Example:
     * {3, 1} gives cross term 3 at word 1, doubled to 6, then 9 at word 0 and 1 at word 2, i.e.
     * {9, 6, 1, 0} = (2^32 + 3)^2.
     */
    public int[] sqr(int[] input, int inputSize){
        long carry = 0;
        int[] output = new int[inputSize * 2];

        int ii;
        for(ii = 0; ii< inputSize * 2; ii++){
            output[ii] = 0;
        }

        for(ii = 1 ; ii < inputSize ; ii++ ){
            carry = 0 ;
            for ( int jj = 0; jj < ii ; jj++ ) {
                carry += ((input[jj] & LONG32) * (input[ii] & LONG32) + (output[ii+jj] & LONG32)) ;
                output[ii+jj] = (int)(carry & LONG32) ;
                carry >>>= WORD_BITLENGTH;
            }
            // Row ii writes words ii .. 2ii - 1, so word 2ii is untouched and takes the row's
            // final carry directly.
            output[ii << 1] = (int) (carry);
        }

        // Doubling runs from the top so a word's top bit reaches the word above after that one has
        // been shifted; word 0 is skipped because no cross product lands there.
        for(ii =(inputSize << 1) - 2; ii > 0; ii--){
            if((output[ii] & MASKMSB ) != 0){
                output[ii + 1] ^= 1;
            }
            output[ii] <<= 1;
        }

        carry = 0;
        // Each pass adds a square into the even word and carries through the odd word above; a
        // square plus two words stays within 2^64 - 1.
        for(ii = 0; ii < inputSize; ii++){
            carry += (input[ii] & LONG32) * (input[ii] & LONG32) + ((output[ii << 1] & LONG32));
            output[ii << 1] = (int)(carry & LONG32);
            carry >>>= WORD_BITLENGTH;
            carry += (output[(ii<<1) + 1] & LONG32);
            output[(ii << 1) + 1] = (int)(carry & LONG32);
            carry >>>= WORD_BITLENGTH;
        }
        return output;
    }

    public int[] sqr(int[] input){
        return sqr(input, input.length);
    }

    /**
     * Returns a copy of in when compare finds it below mod; otherwise div, called on the whole
     * arrays, leaves the remainder in mMultConst, whose first modSize words are returned while the
     * quotient is dropped.
     */
    public int[] modReduction(int[] in, int inSize, int[] mod, int modSize){
        int[] tempOut = null;

        if(compare(in, inSize, mod, modSize) < 0){
            tempOut = new int[inSize];
            System.arraycopy(in, 0, tempOut, 0, inSize);
            return tempOut;
        }

        div(in,mod);

        tempOut = new int[modSize];
        System.arraycopy(mMultConst, 0, tempOut, 0, modSize);
        return tempOut;
    }

    public int[] modReduction(int[] in, int[] mod) {
        return modReduction(in, in.length, mod, mod.length);

    }

    /**
     * Left-to-right binary exponentiation in Montgomery form with R = 2^(32 * modSize). montInit
     * leaves R^2 mod n in mMultConst; multiplying the base by it and reducing once gives base * R
     * mod n, kept in reducA as the multiplier and copied as the starting result for the top
     * exponent bit.
     */
    public int[] modExp(int[] inp, int inputSize ,int[] exponent, int expSize, int[] mod, int modSize){
        int[] result = new int[BIGINT_MAX_SIZE + 1];
        int[] reducA = new int[BIGINT_MAX_SIZE + 1];
        int expoBit  = 31;

        int montConst = montInit(mod, modSize );

        // multKaratsuba leaves the product in mTemp rather than returning it, and montReduction
        // reads it from there; each square and multiply below uses the same pairing.
        int tempSize = multKaratsuba(inp, mMultConst, modSize);
        reducA = montReduction(mTemp, mod, montConst, modSize);

        System.arraycopy(reducA, 0, result, 0, modSize);

        while(exponent[expSize - 1] == 0){
            expSize--;
        }


        // Finds the highest set bit of the top word; the starting result already stands for that
        // bit, so the loop begins one bit lower.
        while((exponent[expSize - 1] & (1L << expoBit)) == 0){
            expoBit--;
        }

        int ii;
        for(ii = expSize - 1; ii >= 0; ii--){

            for(int jj = expoBit - 1; jj >= 0; jj--){
                tempSize = sqrKaratsuba(result, modSize);
                result = montReduction(mTemp, mod, montConst, modSize);

                if((exponent[ii] & (1L<<jj) ) != 0){
                    tempSize = multKaratsuba(reducA, result, modSize);
                    result = montReduction(mTemp, mod, montConst, modSize);
                }
            }
            // Later words are scanned from bit 31, since jj starts at expoBit - 1.
            expoBit = WORD_BITLENGTH;
        }

        // With mTemp cleared and holding only result, the last reduction computes result * R^-1
        // mod n, taking the value out of Montgomery form.
        for(ii = 0; ii < (BIGINT_MAX_SIZE * 2 + 1); ii++){
            mTemp[ii] = 0;
        }
        System.arraycopy(result, 0, mTemp, 0, modSize);

        result = montReduction(mTemp, mod, montConst, modSize);

        return result;
    }


    public int[] modExp( int[] m, int[] e, int[] n) {
        return modExp(m, m.length, e, e.length, n, n.length);
    }

    /**
     * Computes the inverse of prime[0] modulo 2^32 bit by bit and returns its negation; dividing
     * 2^(64 * primeSize) by prime leaves R^2 mod prime in mMultConst and the quotient is copied
     * into mTemp. prime[0] must be odd for the inverse to exist.
     */
    public int montInit(int[] prime, int primeSize){
        int[] mont_const = new int[ BIGINT_MAX_SIZE * 2 + 1];
        int inverseB = 0;
        int preValue = 1;
        int preTwo = 2;

        int[] tmp;

        // preValue is the inverse modulo 2^(ii-1) and preTwo is 2^(ii-1); if prime[0] * preValue
        // mod 2^ii is below preTwo it is already 1 mod 2^ii, otherwise adding preTwo sets the
        // missing bit. Example with prime[0] = 3: ii=2 takes 3; ii=3 keeps 3 since 9 mod 8 = 1;
        // ii=4 sees 9 mod 16 >= 8 and takes 11, and 33 mod 16 = 1.
        for(int ii = 2; ii <= WORD_BITLENGTH; ii++){
            if((prime[0] * preValue & LONG32 & (~0 >>> (WORD_BITLENGTH - ii)) ) < (preTwo & LONG32)){
                inverseB = preValue;
            }else{
                inverseB = preValue + preTwo;
            }

            preTwo <<= 1;
            preValue = inverseB;
        }

        for(int i=0; i < primeSize * 2; i++){
            mont_const[i] = 0;
        }
        // Words below 2 * primeSize are zero and this word is 1, so the array holds R^2.
        mont_const[primeSize << 1] = 1;

        tmp = div(mont_const, (primeSize << 1) + 1, prime, primeSize);

        System.arraycopy(tmp, 0, mTemp, 0, mTemp.length);
        // Two's complement negation, giving -prime[0]^-1 mod 2^32.
        return (~inverseB + 1);
    }

    public int montInit(int[] prime){
        return montInit(prime, prime.length);
    }

    /**
     * Montgomery product A * B * R^-1 mod n, interleaving multiplication and reduction one word of
     * A at a time in a modSize + 1 word accumulator. Each round picks multConstant so the
     * accumulator's low word plus multConstant * mod[0] is zero mod 2^32, then drops that word by
     * writing each later word one position lower. One conditional subtraction of mod ends it and
     * the result is trimmed.
     */
    public int[] montMult(int[] inputA, int[] inputB, int[] mod, int modInv, int modSize){

        int[] tempResult = new int[modSize + 1];
        long temp;
        long multConstant;
        long carry;

        int ii;
        int jj;

        for(ii = 0; ii < inputA.length; ii++){

            temp = (inputA[ii] & LONG32) * (inputB[0] & LONG32) + (tempResult[0] & LONG32);
            multConstant = (temp * modInv) & LONG32;
            carry = (multConstant * (mod[0] & LONG32)) + (temp & LONG32);
            // The low word is zero by choice of multConstant and is discarded; only its carry and
            // temp's high half go forward.
            carry = (carry >>> WORD_BITLENGTH) + (temp >>> WORD_BITLENGTH);

            for(jj=1; jj < inputB.length; jj++){
                temp = (inputA[ii]&LONG32) * (inputB[jj]&LONG32&LONG32) + (tempResult[jj] & LONG32);
                carry += (multConstant * (mod[jj] & LONG32)) + (temp & LONG32);

                tempResult[jj - 1] = (int)(carry & LONG32);
                carry = (carry >>> WORD_BITLENGTH) + (temp >>> WORD_BITLENGTH);
            }

            // When B has fewer words than mod, the remaining words only add multConstant *
            // mod[jj].
            for(; jj < modSize; jj++){
                carry += (multConstant * (mod[jj] & LONG32)) + (tempResult[jj] & LONG32);
                tempResult[jj - 1] = (int)(carry & LONG32);
                carry >>>= WORD_BITLENGTH;
            }
            carry += (tempResult[jj] & LONG32);

            tempResult[jj-1] = (int)(carry & LONG32);

            tempResult[jj] = (int) ((int)(carry >>> WORD_BITLENGTH) & LONG32);
        }

        // Rounds past A's length act as a zero word of A: only the reduction and the one-word
        // shift remain.
        for(;ii < modSize; ii++){
            multConstant = ((tempResult[0] & LONG32) * modInv) & LONG32;
            carry = ((multConstant * (mod[0] & LONG32) + (tempResult[0] & LONG32)) >>> WORD_BITLENGTH);

            for(jj=1; jj< modSize; jj++){
                carry += (multConstant * (mod[jj] & LONG32)) + (tempResult[jj] & LONG32);
                tempResult[jj - 1] = (int)carry;
                carry >>>= WORD_BITLENGTH;
            }

            carry += (tempResult[jj] & LONG32);

            tempResult[jj - 1] = (int) (carry);

            tempResult[jj] = (int) (carry >>> WORD_BITLENGTH);
        }

        int tLen = modSize + 1;
        while ((tempResult[tLen - 1] == 0) && tLen > 1)
            tLen--;

        int[] result;

        // Subtracts mod once when the trimmed accumulator is not below it; sub's output is copied
        // out because its buffer is shared.
        if ( compare(tempResult, tLen, mod, modSize) >= 0 ) {
            tLen = sub( tempResult, tLen, mod, modSize);
            result = new int[tLen];
            System.arraycopy(mBigIntSubResult , 0, result, 0, tLen);
        } else {
            result = new int[tLen];
            System.arraycopy(tempResult, 0, result, 0, tLen);
        }
        return result;
    }

    public int[] montSquare(int[] input, int[] mod, int modInv, int modSize){
        int[] result;
        result = montMult(input, input, mod, modInv, modSize);
        return result;
    }

    /**
     * Sliding-window Montgomery exponentiation: the exponent is expanded to one byte per bit, odd
     * powers of the base are precomputed, and bits are scanned from the top, squaring per bit and
     * multiplying by a table entry once per window.
     */
    public int[] modExpWindowMont(int[] input, int inputSize, int[] exponent, int expSize, int[] mod, int modSize){
        int binaryWeight= 0;
        int[] precomputeSize = {2, 4, 8, 16, 32, 64};
        int[][] precomputeWindow = new int[MAX_PRECOMPUTATION][];
        byte[] binaryExponent = new byte[expSize * WORD_BITLENGTH];

        int ii;
        // Bit jj of word ii goes to index 32 * ii + jj, so the byte array is least significant bit
        // first; binaryWeight counts the one bits.
        for (ii=expSize-1; ii >= 0; ii--) {
            for (int jj=31; jj >= 0; jj--) {
                if ( (exponent[ii] & (1 << jj)) != 0 ) {
                    binaryExponent[(ii * WORD_BITLENGTH) + jj] = 1;
                    binaryWeight++;
                }
            }
        }

        int binaryLength = expSize * WORD_BITLENGTH - 1;
        while ((binaryExponent[binaryLength] == 0) && (binaryLength > 0))
            binaryLength--;

        int windowSize;
        // More than 100 one bits selects 5-bit windows, otherwise 4; the table then holds
        // precomputeSize[windowSize - 2] entries, 16 or 8.
        if(binaryWeight > 100){
            windowSize = 5;
        } else {
            windowSize = 4;
        }

        int modInv = montInit(mod, modSize);

        // montInit left R^2 mod n in mMultConst; its trimmed copy tempConst is the factor that
        // moves values into Montgomery form.
        int tLen = mMultConst.length;

        while ((mMultConst[tLen - 1] == 0) && (tLen > 1))
            tLen--;

        int[] tempConst = new int[tLen];
        System.arraycopy(mMultConst, 0, tempConst, 0, tLen);

        // An input above mod, compared at full array lengths, is first reduced: montReduction
        // multiplies by R^-1, then montMult by R^2 twice lands on x * R. Otherwise one montMult by
        // R^2 gives x * R directly.
        if ( compare(input, input.length, mod, mod.length) > 0  ) {
            int[] tempResult = montReduction(input, mod, modInv, modSize);
            int[] sqrInput = montMult(tempResult, tempConst, mod, modInv,  modSize);
            precomputeWindow[0] = montMult(sqrInput, tempConst, mod, modInv,  modSize);
        }
        else {
            precomputeWindow[0] = montMult(input, tempConst, mod, modInv, modSize);
        }

        // x^2 * R, the step between consecutive odd powers.
        int[] sqrInput = montSquare(precomputeWindow[0], mod, modInv, modSize);

        // Reducing R^2 once gives R mod n, the Montgomery form of 1, as the starting accumulator.
        int[] tempResult = montReduction(mMultConst, mod, modInv, modSize);

        // Entry k holds x^(2k + 1) * R: entry 0 is x and each next entry multiplies by x^2, so
        // window 4 stores x, x^3, ..., x^15.
        for(ii = 1; ii < precomputeSize[windowSize - 2]; ii++){
            precomputeWindow[ii] = montMult(precomputeWindow[ii-1], sqrInput, mod, modInv, modSize);
        }

        int indexLength;
        // At a one bit, up to windowSize bits from there downward form index without going below
        // bit 0; trailing zeros are shifted off so the window ends on a one. The accumulator is
        // squared once per window bit, then multiplied by entry index >>> 1, which is x^index.
        // Example: bits 1,0,1,1 give index 11, four squarings and entry 5; bits 1,1,0,0 give 12,
        // cut to 3 over two bits, entry 1, and the two zeros are squared later one at a time.
        while(binaryLength >= 0){
            if(binaryExponent[binaryLength] != 0){
                byte index = 1;
                for(indexLength = 1; indexLength < windowSize && (binaryLength - indexLength) >= 0; indexLength++){
                    index <<= 1;
                    index ^= binaryExponent[binaryLength - indexLength];
                }
                while((index & 1) == 0){
                    index >>>= 1;
                    indexLength--;
                }
                for(ii = 0; ii < indexLength; ii++){
                    tempResult = montSquare(tempResult, mod, modInv, modSize);
                }
                tempResult = montMult(tempResult, precomputeWindow[index >>> 1], mod, modInv, modSize);
                binaryLength -= indexLength;
            }else{
                binaryLength--;
                tempResult = montSquare(tempResult, mod, modInv, modSize);
            }
        }

        // One multiplication by R^-1 takes the result out of Montgomery form.
        int[] result = montReduction(tempResult, mod, modInv, modSize);

        return result;
    }



    /**
     * Montgomery reduction of up to 2 * intSize words of input, ignoring any beyond: for each low
     * word a multiple of prime is added that makes that word zero, so the total becomes divisible
     * by R, and the words from intSize up form the result after one conditional subtraction.
     * montConst must be the value montInit returns.
     */
    public int[] montReduction(int[] input, int[] prime, int montConst, int intSize){
        int temp;
        long carry = 0;
        int tLen;

        int[] tempInput = new int[(intSize*2) + 1] ;

        int ii;

        if(input.length >= intSize * 2){
            tLen = intSize * 2;
        } else {
            tLen = input.length;
        }

        System.arraycopy(input, 0, tempInput, 0, tLen);


        for(ii = 0; ii < intSize; ii++){
            carry = 0;
            // temp * prime[0] is -tempInput[ii] mod 2^32, so adding temp * prime at word ii clears
            // that word.
            temp = ( tempInput[ii] *montConst ) & MASK32;

            int jj;
            for(jj = 0; jj < intSize; jj++){
                carry += (prime[jj] & LONG32) * (temp&LONG32) + (tempInput[ii + jj] & LONG32)  ;

                tempInput[ii + jj] = (int)(carry & LONG32);
                carry >>>= WORD_BITLENGTH;
            }

            // The carry runs into higher words until it is absorbed; word 2 * intSize of the array
            // takes any carry out of the top.
            while(carry != 0){
                carry += (tempInput[ii + jj] & LONG32);

                tempInput[ii+jj] = (int)(carry & LONG32);
                carry >>>= WORD_BITLENGTH;
                jj++;
            }
        }

        int[] moveTemp = new int[ intSize + 1];
        // Drops the intSize zeroed low words, which divides by R, keeping the overflow word at
        // index intSize.
        System.arraycopy(tempInput,intSize,moveTemp,0,intSize+1);

        System.arraycopy(moveTemp, 0, tempInput, 0, intSize + 1);

        // Subtracts prime once when the overflow word is set or the low intSize words are not
        // below prime; only intSize words are subtracted and returned, so the overflow word is not
        // part of the result.
        if ( tempInput[intSize] != 0 || compare(tempInput, intSize,prime, intSize ) >= 0 ){
            carry = 1;
            for(ii=0; ii < intSize; ii++){
                carry += (~prime[ii] & LONG32) + (tempInput[ii] & LONG32);
                tempInput[ii] = ((int) (carry & LONG32));
                carry >>>= WORD_BITLENGTH;
            }
        }

        int montResult[] = new int[intSize];
        System.arraycopy(tempInput, 0, montResult, 0, intSize);

        return montResult;
    }


    /**
     * One-level Karatsuba product of two inputSize-word values split at halfSize words: H = aH *
     * bH goes to mTemp[inputSize ..], L = aL * bL to mTemp[0 ..], and the cross term aL * bH + aH
     * * bL is added at word halfSize as H + L - (aL - aH)(bL - bH). The product is left in mTemp;
     * the return value is its word count, 2 * inputSize.
     */
    public int multKaratsuba( int[] inputA, int[] inputB, int inputSize){
        // Hold the high halves and later the differences of halves; 33 words bounds halfSize.
        int[] partA = new int[33];
        int[] partB = new int[33];

        int[] longTemp = new int[BIGINT_MAX_SIZE * 2 + 1];

        int halfSize = inputSize >>> 1;
        int ii;

        for(ii=0; ii < mTemp.length; ii++){
            mTemp[ii] = 0x0;
        }

        System.arraycopy(inputA, halfSize, partA, 0, halfSize);
        System.arraycopy(inputB, halfSize, partB, 0, halfSize);

        int[] multTemp = mult(partA, halfSize, partB, halfSize);

        System.arraycopy(multTemp, 0 ,mTemp, inputSize, halfSize * 2);

        multTemp = mult(inputA, halfSize, inputB, halfSize);
        System.arraycopy(multTemp, 0 ,mTemp, 0, halfSize * 2);

        int partASize;
        int partBSize;

        int sign;
        // Each difference is taken as larger minus smaller so sub gets a nonnegative result; sign
        // records whether exactly one was negative, which makes (aL - aH)(bL - bH) negative.
        if(compare(inputA, halfSize, partA, halfSize) >= 0){
            partASize = sub(inputA, halfSize, partA, halfSize);
            System.arraycopy(mBigIntSubResult, 0, partA, 0, partASize);
            sign = 0;
        }else{
            partASize = sub(partA, halfSize, inputA, halfSize);
            System.arraycopy(mBigIntSubResult,0,partA,0,partASize);
            sign = 1;
        }

        if(compare(inputB, halfSize, partB, halfSize ) >= 0){
            partBSize = sub(inputB, halfSize, partB, halfSize);
            System.arraycopy(mBigIntSubResult, 0, partB, 0, partBSize);
        }else{
            partBSize = sub(partB, halfSize, inputB, halfSize);
            System.arraycopy(mBigIntSubResult,0,partB,0,partBSize);
            sign ^= 1;
        }

        // g_temp_L gets L and g_temp_H gets H so their sum can be added into mTemp from word
        // halfSize.
        int g_temp_H[] = new int[inputSize];
        int g_temp_L[] = new int[inputSize*2];

        System.arraycopy(mTemp, 0,g_temp_L,0, inputSize);
        System.arraycopy(mTemp, inputSize, g_temp_H,0, inputSize);

        int longTempSize = add(g_temp_H, inputSize,g_temp_L, inputSize);

        System.arraycopy(mBigIntAddResult, 0, longTemp, 0, longTempSize);

        // Takes inputSize + halfSize words of mTemp from halfSize, adds H + L and writes the sum
        // back at the same place.
        System.arraycopy(mTemp, halfSize, g_temp_L, 0, inputSize + halfSize);
        longTempSize = add(g_temp_L, inputSize+halfSize, longTemp , longTempSize);

        System.arraycopy(mBigIntAddResult,0,mTemp,halfSize ,longTempSize);
        longTemp = mult(partA, partASize, partB, partBSize );

        System.arraycopy(mTemp, halfSize,g_temp_L,0, inputSize + halfSize);
        // A negative product of differences is subtracted by adding its magnitude; otherwise the
        // magnitude is subtracted.
        if (sign != 0){
            longTempSize = add(g_temp_L, inputSize+halfSize, longTemp ,partASize + partBSize);
            System.arraycopy(mBigIntAddResult,0,mTemp,halfSize,longTempSize);
        }else{
            int tSize = sub(g_temp_L, inputSize+halfSize, longTemp, partASize+partBSize);
            System.arraycopy(mBigIntSubResult, 0, mTemp, halfSize, tSize);
        }

        return (inputSize*2);
    }

    /**
     * Karatsuba squaring with the layout of multKaratsuba: L = aL^2 at mTemp[0 ..], H = aH^2 at
     * mTemp[inputSize ..], and the cross term 2 * aL * aH added at word halfSize as L + H - (aL -
     * aH)^2. The squared difference is never negative, so no sign is tracked; only the first 2 *
     * inputSize words of mTemp are cleared.
     */
    public int sqrKaratsuba(int[] input, int inputSize) {
        int[] partA = new int[33];
        int[] longTemp = new int[ BIGINT_MAX_SIZE * 2 + 1];

        int halfSize = inputSize >>> 1;
        int ii;

        for (ii=0; ii<(BIGINT_MAX_SIZE * 2 + 1); ii++)
            longTemp[ii] = 0;

        for(ii = 0; ii < inputSize * 2; ii++)
            mTemp[ii] = 0;

        int sqrTemp[] = sqr(input, halfSize);
        System.arraycopy(sqrTemp,0,mTemp,0, halfSize*2);

        int[] inputHigh = new int[ halfSize];
        System.arraycopy(input, halfSize, inputHigh, 0, halfSize);
        sqrTemp = sqr(inputHigh, halfSize );
        System.arraycopy(sqrTemp,0,mTemp,inputSize,halfSize*2);

        // Larger half minus smaller half puts |aL - aH| into partA; equal halves give length 1
        // with a zero word.
        if ( compare(input, halfSize, inputHigh, halfSize) >= 0 ) {
            int partASize = sub( input, halfSize,inputHigh, halfSize );
            System.arraycopy(mBigIntSubResult,0,partA,0,partASize);
        } else {
            int partASize = sub( inputHigh,halfSize, input, halfSize );
            System.arraycopy(mBigIntSubResult,0,partA,0,partASize);
        }

        int g_temp_H[] = new int[inputSize + halfSize];

        System.arraycopy(mTemp, inputSize, g_temp_H, 0, inputSize);

        // The first argument is mTemp itself, read over its first inputSize words, which hold L.
        int longTempSize = add(mTemp, inputSize, g_temp_H, inputSize);
        System.arraycopy(mBigIntAddResult,0,longTemp, 0, longTempSize);

        System.arraycopy(mTemp, halfSize, g_temp_H, 0, inputSize + halfSize);
        longTempSize = add(g_temp_H, inputSize + halfSize, longTemp, longTempSize);

        System.arraycopy(mBigIntAddResult, 0, mTemp, halfSize, longTempSize);

        sqrTemp = sqr(partA, halfSize);
        System.arraycopy(sqrTemp, 0, longTemp, 0, halfSize*2);

        System.arraycopy(mTemp, halfSize, g_temp_H, 0, inputSize + halfSize);
        // Subtracts (aL - aH)^2, halfSize * 2 words, from the window that already holds L + H
        // added in, and writes the result back at word halfSize.
        longTempSize = sub(g_temp_H, inputSize + halfSize, longTemp, halfSize*2);
        System.arraycopy(mBigIntSubResult, 0, mTemp, halfSize, longTempSize);

        return (inputSize*2);
    }

    public int sqrKaratsuba(int[] input) {
        return sqrKaratsuba(input, input.length);
    }
}
