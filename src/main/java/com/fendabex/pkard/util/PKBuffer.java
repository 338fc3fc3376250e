package com.fendabex.pkard.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.spongycastle.util.io.BufferingOutputStream;

public class PKBuffer
{

	public byte mAllocated[]; //	The pointer to heap allocated buffer.
	public int  mAllocatedLength; //	The actual number of bytes allocated for the buffer.
	int                         mStart; //	The index of logical beginning of the buffer.
	int                         mWritePos; //	The index of the next write position.
	public int                         mGet; //	The index of the next get() position.
	int                         mDataLength; //	The number of bytes valid data in the buffer. starting at mStart pos mData[mStart]...(mStart+mDataLength)

	static String logTag = "PKBuffer";

	//	*****************************************************
	//	constructor - set default values
	//	*****************************************************
	public PKBuffer()
	{
		mAllocated = new byte[0];
		mAllocatedLength = 0;

		mStart = 0;
		mWritePos = 0;
		mGet = 0;

		mDataLength = 0;
	}

	/**
	 * Only the bytes from offset iSrc to the end are copied. iSrc must lie between 0 and
	 * cSrc.length.
	 */
	public PKBuffer(byte cSrc[], int iSrc) throws Exception
	{
	    setEmpty();

		if (cSrc==null){
			throw new Exception("Input buffer is NULL!" );
		}

        // These bytes become the entire content: they are all valid data, and the write position
        // sits at their end.
        mAllocated = new byte[cSrc.length - iSrc];
        mAllocatedLength = cSrc.length - iSrc;
        mDataLength = cSrc.length - iSrc;
        mWritePos =  cSrc.length - iSrc;

        System.arraycopy(cSrc, iSrc, mAllocated, 0, cSrc.length - iSrc);
	}

	public PKBuffer(byte cSrc[]) throws Exception
	{
		setEmpty();

		if (cSrc==null){
			throw new Exception("Input buffer is NULL!" );
		}

		mAllocated = new byte[cSrc.length];
		mAllocatedLength = cSrc.length;
		mDataLength = cSrc.length;
		mWritePos = cSrc.length;

		System.arraycopy(cSrc, 0, mAllocated, 0, cSrc.length);

	}

	/**
	 * This is a deep copy. The new buffer owns its own array, and all indices match the source.
	 */
	public PKBuffer(final PKBuffer other) throws Exception{
		mAllocatedLength = other.mAllocatedLength;
		mDataLength	= other.mDataLength;

		mAllocated = new byte[mAllocatedLength];
		if (mAllocated==null){
			throw new Exception("Memory Allocation Failure!" );
		}

		System.arraycopy(other.mAllocated, 0, mAllocated, 0, mAllocatedLength);

        mStart = other.mStart;
        mGet = other.mGet;
        mWritePos = other.mWritePos;
        mDataLength = other.mDataLength;
	}

	public PKBuffer(String src) throws Exception
	{
        setEmpty();

        if (src==null){
            throw new Exception("Input string is NULL!" );
        }

		// The UTF-8 bytes become the storage directly, and all of them count as data.
		mAllocated = src.getBytes("UTF-8");
		mAllocatedLength = mAllocated.length;

		mStart 		= 0;
		mWritePos 	= mAllocated.length;
		mGet 		= 0;

        mDataLength= mAllocatedLength;
	}


	//	*****************************************************
	//	constructor - allocate iLength bytes with no data
	//	*****************************************************
	public PKBuffer( int iLength ) throws Exception
	{
        setEmpty();

        // Zero is allowed and gives an empty, zero-capacity buffer. Only negative sizes are
        // rejected.
        if (iLength < 0 ){
			throw new Exception("Invalid size value!"  );
		}

		//	initialize the the object
        mAllocated = new byte[iLength];
        mAllocatedLength = iLength;

        mDataLength = 0;
	}

	//	*****************************************************
	//	destructor - clear data
	//	*****************************************************
	public void finalize()
	{
		setEmpty();
	}

	//	*****************************************************
	//	setEmpty() - clear data for the object
	//	*****************************************************
    public void   setEmpty()
	{
		// Free up the allocated data and point to nil
		mAllocated = null;
		// After this, mAllocated is null. Append and reserve then throw until new storage is
		// assigned.
		mAllocatedLength = 0;

		// Set length and position to default values
		mStart = 0;
		mWritePos = 0;
		mGet = 0;

		mDataLength = 0;
	}


	/**
	 * creates a new PKBuffer holding the URL-encoded text of data
	 * @param data
	 * @param encoding
	 */
	public static PKBuffer dataWithData(char[] data, String encoding) {
			PKBuffer pkb = new PKBuffer();
			pkb.appendData(new String(data), encoding);
			return pkb;
		}

	public static PKBuffer dataWithData(String data, String encoding) {
		PKBuffer pkb = new PKBuffer();
		pkb.appendData(data, encoding);
		return pkb;
	}

	/**
	 * creates a new PKBuffer with the contents of a file
	 * that can be consumed
	 * @param fileName
	 * @return a PKBuffer with data from the file
	 */
	public static PKBuffer dataWithContentsOfFile(final String fileName) {
		File file = new File(fileName);
		InputStream in = null;

		try {
            //using ByteArrayOutputStream
           ByteArrayOutputStream baos = new ByteArrayOutputStream();
           byte[] bytesIn = new byte[4096];
           in = null;
           int read=0;
           Log.d(logTag,"reading bytes from: " + file.getPath());
            try {
                in = new BufferedInputStream(new FileInputStream(file));

                try {
                    // The file is read in 4096-byte chunks until end of stream. Any read error or
                    // missing file returns null.
                    while((read = in.read(bytesIn, 0, bytesIn.length)) != -1){
                        baos.write(bytesIn, 0, read);
                    }
                    Log.d(logTag,"read ok: " + file.getPath());
                    baos.flush();
                    byte[] bytesOut = baos.toByteArray();
                    if (bytesOut==null){
                        return null;
                    }
                    try{
                        return new PKBuffer(bytesOut);

                    }catch(Exception e){
                        e.printStackTrace();
                        return null;
                    }

                }
                catch (IOException e) {
                    return null;
                }
            } catch (FileNotFoundException e) {
                return null;
            }
        }
        finally {
        	// The stream is closed on every path, and an error while closing is ignored.
        	if (in != null ) {
        		try {
					in.close();
				} catch (IOException e) {
				}
        	}
        }
    }

	public boolean writeToFile(File outputFile) {
		boolean rtnVal = false;
		try {
			BufferingOutputStream bstream = new BufferingOutputStream( new FileOutputStream(outputFile));

			int len = mDataLength;
			// This writes mDataLength bytes from the logical start mStart. Any I/O failure yields
			// false.
			bstream.write(mAllocated, mStart, len);
			bstream.flush();
			bstream.close();
			rtnVal = true;
	    }
		catch(IOException e){
		} // catch
		return rtnVal;
	}

	//	*****************************************************
	//	SHA256Hash() - return the SHA-256 digest of the data in the buffer
	//	*****************************************************
	public PKBuffer SHA256Hash()
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.reset();
			// The digest covers the mDataLength bytes from mStart, not any spare capacity.
			digest.update(mAllocated, mStart, mDataLength);
			return new PKBuffer(digest.digest());
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}

	//	*****************************************************
	//	append(byte) - append a byte to the object
	//	*****************************************************
	public void append( byte cSrc )
	{
		byte s[] = { cSrc };

		try
		{
			// Any failure is printed and swallowed, so the caller cannot tell whether the byte was
			// added.
			append(s,1);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	//	*****************************************************
	//	append(byte[]) - append all bytes of the array to the object
	//	*****************************************************
	public void append( byte data[] )
	{
		try
		{
			append(data, data.length);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	//	*****************************************************
	//	append(PKBuffer) - append the data of another buffer
	//	*****************************************************
	public void append( PKBuffer Src )
	{
		PKByteArray data = new PKByteArray();
		Src.copyOut(data);
		append(data.param);
	}

	//	*****************************************************
	//	append(PKSCBuffer,iLength)-append iLength number of bytes to the object,
	//	starting at the get position of the source.
	//	*****************************************************
	public void append( PKBuffer Src, int iLength ) throws Exception
	{
		append(Src.mAllocated, Src.mGet, iLength);
	}

	//	*****************************************************
	//	append(pcSrc, iLength) - append iLength number of bytes to the object
	//	*****************************************************
	public void append( byte data[], int iLength ) throws Exception
	{
		append(data,0,iLength);
	}

	public void append( byte data[], int iOffset, int iLength )throws Exception
	{
		int		copyLength		= iLength;
		int		newLength		= 0;

		// This fails for a buffer emptied by setEmpty. A freshly constructed buffer has a
		// zero-length array and passes.
		if( mAllocated == null ){
			throw new Exception("Buffer not initialized!");
		}

		//	reallocate the buffer if neccesary
		if( copyLength > 0 )
		{
			if( (mWritePos + copyLength) > mAllocatedLength )
			{
				newLength = mAllocatedLength + copyLength;
				// Grow by the requested amount. A total that fits in the low byte (below 256) gets
				// another 256 bytes. For example, an empty buffer appending 10 bytes allocates
				// 266.
				if( (newLength & 0x000000FF ) == newLength ) newLength +=256;

				if ( mWritePos + iLength >= mAllocatedLength ){
					growBuffer( newLength );
				}
			}

			//	copy in the new data
			System.arraycopy(data, iOffset, mAllocated, mWritePos, iLength );
			mWritePos += copyLength;
			// The data length is measured from the logical start to the new write position.
			mDataLength	= mWritePos - mStart;
		}
	}

    /**
     * URL-encodes src with the given encoding and appends the bytes
     * @param src
     * @param encoding
     */
    public void appendData(String src, String encoding)  {
        try {
            String urlEncodedString = URLEncoder.encode(src, encoding);
            // URL-encoded text is ASCII, so the default-charset getBytes gives the same bytes on
            // common platforms.
            append(urlEncodedString.getBytes());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	//	*****************************************************
	//	base64Decoded() - return base64 decoded version of buffer
	//	*****************************************************
	public PKBuffer base64Decoded( )
	{
		byte cSrc[] = mAllocated;
		PKBuffer dest=null;
		try{
			dest = new PKBuffer(length());
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}

		int		iLength = length();
		short	nB64Chars;
		int		nBytesOut;
		byte	x[] = {0,0,0,0},y[] = {0,0,0};
		byte    currentChar;
		boolean bMorePad = false, done;

		nB64Chars = 0 ;

		for (int i=0;i<iLength;i++) {
			currentChar = cSrc[mStart+i];

			if      (currentChar>='A' && currentChar<='Z')	currentChar -= 'A';
			else if	(currentChar>='a' && currentChar<='z')	currentChar = (byte) (currentChar - 'a' + 26);
			else if	(currentChar>='0' && currentChar<='9')	currentChar = (byte) (currentChar - '0' + 52);
			else if	(currentChar=='+')					    currentChar = 62;
			else if (currentChar=='=') 					    bMorePad = true;
			else if	(currentChar=='/') 					    currentChar = 63;
			else 					    					    continue;		//	invalid character?

			if (bMorePad)
			{
				//	nothing pending to decode
				if (nB64Chars <= 0) return dest;

				//	set the number of byte we should use from y[]
				nBytesOut = (nB64Chars == 1 || nB64Chars == 2) ? 1 : 2;

				//	the pad fills the last slot of the group
				nB64Chars = 3;

				//	and indicate end of 'for' loop
				done = true;
			}
			else
			{
				nBytesOut = 3;
				done = false;
			}

			x[nB64Chars++] = (byte) currentChar;

			if (nB64Chars==4)
			{
				// Each group of four 6-bit values becomes three bytes. For example, "TWFu" gives x
				// = 19,22,5,46, which yields y = 77,97,110 ("Man"). The masks 0x30, 0x0F, 0x3C and
				// 0x03 take exactly the bits that cross from one character into the next.
				y[0] = (byte)((x[0] << 2)|((x[1] & 0x30) >>4));
				y[1] = (byte)(((x[1] & 0x0F) << 4)|((x[2]&0x3C)>>2));
				y[2] = (byte)(((x[2] & 0x03) << 6)|(x[3]&0x3F));

				for ( short j=0 ;j<nBytesOut; j++){
					dest.append(y[j]);
				}

				nB64Chars = 0;
			}

			if (done) break;
		}
		return dest;
	}

//	*****************************************************
//	base64Encoded() - return base64 encoded version of buffer
//	*****************************************************
	public String base64Encoded()
	{
		final byte 	cSrc[] = mAllocated;
		final StringBuilder dest = new StringBuilder();

		final int iLength = length();

		final byte	x[] = new byte[3];
		final byte	y[] = new byte[ 4 ];

		short	i = 0;
		int j, iActualInputCharTodo, iInputIndexCurrentPos ;


		// iActualInputCharTodo is the count of unconsumed input bytes. Only the last group can
		// have fewer than three.
		for ( iInputIndexCurrentPos = 0; (iActualInputCharTodo = (iLength - iInputIndexCurrentPos)) > 0; iInputIndexCurrentPos += 3 ){
			for ( j = 0; j < 3; j++ ) {

				if (iInputIndexCurrentPos + j < iLength)
					x[j] = cSrc[mStart + iInputIndexCurrentPos + j];
				else
					x[j] = 0;

			}

			// Three input bytes split into four 6-bit indexes. For example, "Man" (77,97,110)
			// gives 19,22,5,46, which encodes as "TWFu". Missing trailing bytes are taken as zero
			// by the loop above.
			y[0] = (byte) ((x[0] & 0xFC) >> 2);
			y[1] = (byte) (((x[0] & 0x03) << 4) | ((x[1] & 0xF0) >> 4));
			y[2] = (byte) (((x[1] & 0x0F) << 2) | ((x[2] & 0xC0) >> 6));
			y[3] = (byte) (x[2] & 0x3F);

		   	int actualInputCharacterSize = 4;
			// When one byte remains, only two characters carry data and the output is padded with
			// "==". When two bytes remain, three characters carry data and the output is padded
			// with "=". A full group of three bytes needs no padding.
			if ( iActualInputCharTodo == 1	) actualInputCharacterSize = 2;
			else if ( iActualInputCharTodo == 2	) actualInputCharacterSize = 3;

			for (i = 0 ; i < actualInputCharacterSize; i++ ){
				dest.append(String.format("%c",base64Alphabet[y[i]]));
			}

			for (i = (short) actualInputCharacterSize; i < 4; i++ ){
				dest.append("=");
			}
		}

		return dest.toString();
	}

	static byte base64Alphabet[] = {
		(byte)'A',(byte)'B',(byte)'C',(byte)'D',(byte)'E',(byte)'F',(byte)'G',
		(byte)'H',(byte)'I',(byte)'J',(byte)'K',(byte)'L',(byte)'M',(byte)'N',
		(byte)'O',(byte)'P',(byte)'Q',(byte)'R',(byte)'S',(byte)'T',(byte)'U',
		(byte)'V',(byte)'W',(byte)'X',(byte)'Y',(byte)'Z',(byte)'a',(byte)'b',
		(byte)'c',(byte)'d',(byte)'e',(byte)'f',(byte)'g',(byte)'h',(byte)'i',
		(byte)'j',(byte)'k',(byte)'l',(byte)'m',(byte)'n',(byte)'o',(byte)'p',
		(byte)'q',(byte)'r',(byte)'s',(byte)'t',(byte)'u',(byte)'v',(byte)'w',
		(byte)'x',(byte)'y',(byte)'z',(byte)'0',(byte)'1',(byte)'2',(byte)'3',
		(byte)'4',(byte)'5',(byte)'6',(byte)'7',(byte)'8',(byte)'9',(byte)'+',(byte)'/'
	};

	//	*****************************************************
	//	putShort(short);  add a short to the buffer. if iOffset == 0, then move the write pointer.
	//	*****************************************************
	public short put( short iData, int iOffset )
	{
		int		i;

		//	add the number of bytes we need to store our data
		if( (mWritePos + iOffset + 2) >= mAllocatedLength ){
			// The grow count is the shortfall plus one spare byte past the two-byte value. For
			// example, with mWritePos 10, iOffset 0 and 11 bytes allocated, the count is 10 - 11 +
			// 3 = 2.
			int nGrowCount = mWritePos + iOffset - mAllocatedLength + 3;
			growBuffer( nGrowCount );
		}

		//	add the byte
		mAllocated[ mWritePos + iOffset ] = (byte) (iData >> 0);
        mAllocated[ mWritePos + iOffset + 1 ] = (byte) (iData >> 8);

		//	advance write pointer (if append)
		if( iOffset == 0 )
		{
			mWritePos += 2;
			i = mWritePos - mStart;
			if( i > mDataLength ) mDataLength = i;
		}

		return iData;
	}

	//	*****************************************************
	//	putINT(int); add an int to the buffer.
	//	if iOffset == 0, then move the write pointer.
	//	*****************************************************
	public int put( int iData, int iOffset ){
		int		i;

		// add the number of bytes we need to store our data
		if( (mWritePos + iOffset + 4) >= mAllocatedLength ){
			int nGrowCount = mWritePos + iOffset - mAllocatedLength + 5;
			growBuffer( nGrowCount );
		}

		//	add the byte
		mAllocated[ mWritePos + iOffset ]   = (byte) (iData >> 0);
        mAllocated[ mWritePos + iOffset + 1 ] = (byte) (iData >> 8);
        mAllocated[ mWritePos + iOffset + 2 ] = (byte) (iData >> 16);
        mAllocated[ mWritePos + iOffset + 3 ] = (byte) (iData >> 24);

		//	advance write pointer (if append)
		if( iOffset == 0 ){
			mWritePos += 4;
			i = mWritePos - mStart;
			if( i > mDataLength )  mDataLength = i;
		}

		return iData;
	}

	//	*****************************************************
	//	put(byte) - append a byte to the buffer.
	//	*****************************************************
	public byte put( byte cData ){
		return put(cData, 0);
	}

	//	*****************************************************
	//	put(byte, iOffset) - put a byte to the buffer.
	//	if iOffset == 0, then move the write pointer.
	//	*****************************************************
	public byte put( byte cData, int iOffset ){

		int		i;

		//	add the number of bytes we need to store our data
		if( (mWritePos + iOffset) >= mAllocatedLength ){
			int nGrowCount = mWritePos + iOffset - mAllocatedLength + 1;
			growBuffer( nGrowCount );
		}

		//	add the byte
		mAllocated[ mWritePos + iOffset ] = cData;

		//	advance write pointer (if append)
		if( iOffset == 0 ){
			mWritePos += 1;
			i = mWritePos - mStart;
			if( i > mDataLength ) mDataLength = i;
		}

		return cData;
	}

	//	*****************************************************
	//	reset() - initialize the object
	//	*****************************************************
	public int reset() {
		mStart			=0;
		mWritePos   	=0;
		mGet			=0;
		mDataLength	=0;

		return mDataLength;
	}

	//	*****************************************************
	//	residual() - return the number of unread bytes
	//	*****************************************************
	public int residual() {
		// mGet is an array index, so it is first made relative to mStart before being subtracted
		// from the data length.
		return mDataLength - (mGet - mStart);
	}

	//	*****************************************************
	//	seek(long) - position the get pointer at an absolute location
	//	*****************************************************
	public long  seek( long lPosition )throws Exception{
		return seek(lPosition, SeekPosition.kSeekAbsolute);
	}

	//	*****************************************************
	//	seek() - position the get pointer
	//	*****************************************************
	public long  seek( long lPosition, SeekPosition seekCode )throws Exception{

		long lNewPosition = 0;

		//	adjust the seek based on a relative or absolute position
		if( seekCode == SeekPosition.kSeekRelative )
		{
			// A relative seek moves from the current get position. An absolute seek counts from
			// the logical start mStart.
			lNewPosition = mGet + lPosition;
			if( lNewPosition < mStart ) throw new Exception("Invalid Parameter!");
		}
		else if( seekCode == SeekPosition.kSeekAbsolute )
		{
			if( lPosition < 0 ) throw new Exception("Invalid Parameter!");
			lNewPosition = mStart + lPosition;
		}
		else{
			throw new Exception("Invalid Parameter!");
		}

		//	if this position is > allocatedLength then we must reallocate
		if( lNewPosition >= mAllocatedLength ){
			growBuffer((int)lNewPosition-mAllocatedLength+1);
		}

		//	position the seek pointer
		mGet = (int) lNewPosition;
		// The return value is the new position relative to mStart, not the raw index into the
		// array.
		return mGet - mStart;
	}

	//	*****************************************************
	//	lrc() - return LRC from the get position to the write position - 1.
	//	*****************************************************
	public  byte lrc( ){
		int i;
		byte cLRC = 0;

		//	initialize
		for( i=mGet;i<(mWritePos-1);i++ ) {
			cLRC ^= mAllocated[i];
		}

		return cLRC;
	}

	//	*****************************************************
	//	get() get a byte from the read pos in the buffer	*
	//	*****************************************************
	public byte get( )throws Exception
	{
		if ( mGet >= (mStart + mDataLength)){
			throw new Exception("Already at the end of the buffer!");
		}

		return mAllocated[mGet++];
	}

	//	*****************************************************
	//	Length - return the length of the data in the buffer.	*
	//	*****************************************************
	public int length()
	{
		return mDataLength;
	}

	//	*****************************************************
	//	currentPos() - return the current get pos
	//	*****************************************************
	public int currentPos( )
	{
		return mGet;
	}

	//	*****************************************************
	//	setCurrentPos(int) - setcurrent pos
	//	*****************************************************
	public void setCurrentPos( int pos )
	{
		// pos is stored as a raw array index. It is accepted only within 0 to mDataLength - 1, and
		// out-of-range values are ignored silently.
		if (pos < mDataLength && pos >= 0) mGet=pos;
	}

	//	*****************************************************
	//	get the stored data from the reference
	//	returns a new buffer
	//	*****************************************************
	public final byte readfrom()[]
	{
		//	allocte the new buffer for the bytes from the get position on
		byte[] data = new byte[residual()];
		System.arraycopy(mAllocated, mGet, data, 0, data.length);
		return(data);
	}

	//	*****************************************************
	//	get an item at a given index relative to the get position.
	//	*****************************************************
	public  byte getItemAtIndex( int offset ) throws ArrayIndexOutOfBoundsException
	{
		// The offset is added to the raw get index. An index outside the array throws
		// ArrayIndexOutOfBoundsException.
		return mAllocated[mGet+offset];
	}


	//	*****************************************************
	//	get the stored data from the reference
	//	returns a new buffer, or null when empty
	//	*****************************************************
	public byte[] copyData()
	{
		if (mDataLength==0)
			return null;

		byte[] data = new byte[residual()];

		System.arraycopy(mAllocated, mGet, data, 0, data.length);
		return data;
	}

	//	*****************************************************
	//	get the allocated length
	//	*****************************************************
	public int capacity()
	{
		return mAllocatedLength - mStart;
	}

	//	*****************************************************
	//	reserve number of bytes for future write
	//	NOTE: reserved data length is included in length
	//	******************************************************
	public void reserve( int uiLength ) throws Exception
	{
		if( mAllocated == null ) throw new Exception("Memory Allocation Failure!" );

		if (uiLength>0){
			int newLength;

			// If reserve length is not enough for data to write, realloc
			// Add 256 more bytes unless the size is a multiple of 256.
			if( (mWritePos + uiLength) > mAllocatedLength )
			{
				//save the write and get locations
				int iWriteIndex = mWritePos - mStart;
				// The write and get positions are kept relative to mStart so they can be re-based
				// on the resized array.
				int iGetIndex	= mGet - mStart;

				newLength = mAllocatedLength + uiLength;
				// This uses the same padding rule as growBuffer: add 256 unless the new size is
				// already a multiple of 256.
				if( (newLength & 0x000000FF ) > 0 )
					newLength += 256;
				byte[] newArray = (byte[]) MiscHelper.resizeArray(mAllocated, newLength );

				// if could not allocate new memory, throw memory allocation error exception
				if( newArray==null ) throw new Exception("Memory Allocation Failure!" );

				// delete the old buffer and copy in the new one

				mAllocated = newArray;
				mAllocatedLength = newLength;

				mWritePos = mStart + iWriteIndex;
				mGet =  mStart + iGetIndex;
			}

			// Adjust the write pointer and buffer length
			mWritePos += uiLength;
			mDataLength	= mWritePos - mStart;
		}
	}

	//	*****************************************************
	//	Erase the data
	//	******************************************************
	public void erase()
	{
		if( mAllocated == null )
			return;

		int len = mAllocated.length;

		setEmpty();

		// The same capacity is kept, but as a fresh zeroed array with all indices reset.
		mAllocated = new byte[len];
	}

	//	*****************************************************
	//	set length of readable data
	//	return new length
	//	******************************************************
	public int setLength( int iNewLength )
	{
        int availableLength = mAllocatedLength - mStart;

		if( availableLength < iNewLength ) growBuffer( iNewLength - availableLength );

		mDataLength = iNewLength;

		return mDataLength;
	}

	//	*****************************************************
	//	copy data from source buffer to this buffer
	//	******************************************************
	public PKBuffer setTo( PKBuffer  source ) throws Exception
	{
		if( mAllocated != null )
		{
			mAllocated = null;
		}

		mAllocatedLength = source.mAllocatedLength;

		mAllocated = new byte[mAllocatedLength];
		if( mAllocated==null ){
			throw new Exception("No Memory!" );
		}

		//	copy the data
		System.arraycopy(source.mAllocated, 0, mAllocated, 0, mAllocatedLength);

		//	set the offsets and object variables
		mStart		= source.mStart;
		mGet		= mStart + (source.mGet - source.mStart );
		mWritePos	= mStart + (source.mWritePos - source.mStart );

		mDataLength	= source.mDataLength;

		return this;
	}

	//	*****************************************************
	//	copy in the contents of another PKBuffer
	//	iWhich - specify false (full) or true (readpos)
	//	******************************************************
	public void copyIn( PKBuffer source, int iBytes, boolean iWhich )
	{

		if (iBytes + mWritePos > mAllocatedLength) {
			growBuffer(iBytes + mWritePos - mAllocatedLength);
		}

		int nAvailable = (iWhich==true) ? source.residual() : source.length();
		if( iBytes > nAvailable )
		{
			//	copy in all the data we can
			iBytes = nAvailable;
		}

		// True copies from the source's get position. False copies from its logical start.
		int nSourceIndex = (iWhich==true) ? source.mGet : source.mStart;
		System.arraycopy(source.mAllocated, nSourceIndex, mAllocated, mWritePos, iBytes);

		// The bytes are written at the write position, which advances past them.
		mWritePos += iBytes;
		mDataLength = mWritePos - mStart;

		return;
	}

	//	*****************************************************
	//	copy in iBytes of another PKBuffer, starting at its read pos
	//	******************************************************
	public void copyIn( PKBuffer source, int iBytes )
	{

		if (iBytes + mWritePos > mAllocatedLength) {
			growBuffer(iBytes + mWritePos - mAllocatedLength);
		}

		if( iBytes > source.residual() )
		{
			//	copy in all the data we can
			iBytes = source.residual();
		}

		PKByteArray sourceData = new PKByteArray();
		source.copyOut(sourceData);
		// The source bytes are first copied out from its mStart, so its get position is taken
		// relative to mStart.
		System.arraycopy(sourceData.param, source.currentPos() - source.mStart, mAllocated, mWritePos, iBytes);

		mWritePos += iBytes;
		mDataLength = mWritePos - mStart;
	}

	//	*****************************************************
	//	replace the contents with the data of another PKBuffer
	//	******************************************************
	public void copyIn( PKBuffer source )
	{
		PKByteArray sourceData = new PKByteArray();
		source.copyOut(sourceData);
		byte[] data = sourceData.param;

		mAllocatedLength = data.length;
		mAllocated = new byte[mAllocatedLength];

		mWritePos = data.length;
		mGet = 0;
		mStart = 0;

		System.arraycopy(data, 0, mAllocated, 0, data.length);

		mDataLength = sourceData.param.length;
	}

	//	*****************************************************
	//	replace the contents with the bytes of a string
	//	******************************************************
	public void copyIn( String src ) throws Exception
	{
		if( src == null )
			return;

		// This uses the platform default charset, whereas the String constructor encodes as UTF-8.
		byte[] data = src.getBytes();
		if( data == null )
			return;

		mAllocatedLength = data.length;
		// The encoded array is adopted as the storage directly. The data length covers all of it,
		// and the write position sits at its end.
		mAllocated = data;

		mWritePos = data.length;
		mGet = 0;
		mStart = 0;

		mDataLength = data.length;
	}

	//	*****************************************************
	//	copy [in] data buffer
	//	******************************************************
	public void copyIn( byte[] cData, int iLength ) throws Exception{

		if( mAllocated != null )
			mAllocated = null;

		mAllocatedLength = iLength;
		// The allocation is padded with 256 bytes unless iLength is a multiple of 256. A zero
		// length allocates nothing extra.
		if( (mAllocatedLength & 0x000000FF ) > 0 ) mAllocatedLength += 256;

		mAllocated = new byte[mAllocatedLength];
		if( mAllocated==null ) throw new Exception("Memory Allocation Failure!" );

		//	copy the data
		mStart 		= 0;
		mDataLength	= iLength;

		System.arraycopy(cData, 0, mAllocated, 0, iLength);

		//	set the offsets
		mGet = mStart;
		mWritePos = iLength;
	}

	//	*****************************************************
	//	copy [in] data buffer
	//	******************************************************
	public void copyIn( byte[] cData, int iOffset, int iLength ) throws Exception{

		if( mAllocated != null )
			mAllocated = null;

		mAllocatedLength = iLength;
		if( (mAllocatedLength & 0x000000FF ) > 0 ) mAllocatedLength += 256;

		mAllocated = new byte[mAllocatedLength];
		if( mAllocated==null ) throw new Exception("Memory Allocation Failure!" );

		//	copy the data
		mStart 		= 0;
		mDataLength	= iLength;

		System.arraycopy(cData, iOffset, mAllocated, 0, iLength);

		//	set the offsets
		mGet = mStart;
		mWritePos = iLength;
	}

	//	*****************************************************
	//	copyOut - copy out the data from the logical start
	//	*****************************************************
	public int  copyOut( PKByteArray pResult )
	{
		if( pResult == null )
			return 0;
		pResult.param = new byte[mDataLength] ;
		// Copying starts at mStart regardless of the get position, so bytes already read are
		// included.
		System.arraycopy(mAllocated, mStart, pResult.param, 0, mDataLength);

		return mDataLength;
	}

	//	*****************************************************
	//	copyOut - copy out iBytes of data or mDataLength which
	//    is smaller
	//	*****************************************************
	public int copyOut( PKByteArray pResult,int iBytes){
		if( pResult == null )
			return 0;

		if( iBytes > mDataLength )
			iBytes = mDataLength;

		pResult.param = new byte[iBytes];

		System.arraycopy(mAllocated, mStart, pResult.param, 0, iBytes);

		// The full data length is returned even when fewer bytes were copied.
		return mDataLength;
	}

	//	*****************************************************
	//	as a string
	//	*****************************************************
	public String  toString()
	{
		if (mAllocated != null && mAllocated.length>0){
			// This decodes from mStart with the default charset. It returns null for an
			// unallocated or zero-size array.
			return new String(mAllocated,mStart,mDataLength);
		}
		return null;
	}

	//	*****************************************************
	//	set Item
	//	*****************************************************
	public void setItemAtIndex( int index, byte value )
	{
		// The index is absolute in the array and checked against the allocation, not against the
		// valid data.
		if( length()==0 || index>=mAllocatedLength )
			throw new IndexOutOfBoundsException( String.format("offset = %d, size = %d", index, mAllocatedLength));
		mAllocated[index]=value;
	}

	//	************************************************************
	//	Grow buffer and allocatedLength
	//	*************************************************************
	private int growBuffer( int iGrowCount )
	{
		int   newLength = mAllocatedLength;

         if( iGrowCount <= 0 ) return mDataLength;

        //	if it already fits in the array we just need to adjust the
        //	allocated length
        if( (mAllocated.length-mAllocatedLength)>=iGrowCount ) {
            mAllocatedLength = mAllocatedLength + iGrowCount;
            return mDataLength;
        }

        newLength += iGrowCount;
        // A total that is not a multiple of 256 gets another 256 bytes. For example, 300 becomes
        // 556, while 512 stays 512.
        if( (newLength & 0x000000FF ) > 0 )
            newLength += 256;

        //	save the start and write data points
        int startIndex  = mStart;
        // The start, write and get indices are saved before the array is swapped and restored
        // afterwards. They are positions in the array, not pointers into it.
        int writeIndex = mWritePos;
        int getIndex = mGet;

		// If the resize returns null, the buffer and all indices are left unchanged.
		byte[] newArray = (byte[]) MiscHelper.resizeArray(mAllocated,newLength);
		if (newArray==null){
			return mDataLength;
		}

		mAllocated = newArray;
		//	adjust buffer length
		mAllocatedLength = newLength;

		//	reset the start, write and get pointers
		mStart		= startIndex;
		mWritePos 	= writeIndex;
		mGet 		= getIndex;

		return mDataLength;

	}

	//	*****************************************************
	//	chop off the first iSize bytes from the start
	//	returns the remaining data length
	//	*****************************************************
	public int adjust( int iSize )
	{
		//	check to see if the user is trying to chop off more than we have
		if( iSize > mDataLength )	return mDataLength;

		//	increase the starting index to lop off the start of the buffer
		mStart += iSize;
		if( mGet < mStart )	mGet = mStart;
		if( mWritePos < mStart ) mWritePos = mStart;
		mDataLength -= iSize;

		return mDataLength;
	}

	//	*****************************************************
	//	shorten this buffer by iSize bytes
	//	******************************************************
	public int shorten( int iSize )
	{
		//	leave the buffer unchanged if it is shorter than iSize
		if( iSize > mDataLength ) return mDataLength;

		mDataLength -= iSize;
		// The write and get positions are clamped so neither points past the new end of data.
		if( mWritePos>(mStart+mDataLength) )mWritePos = mStart+mDataLength;
		if( mGet>(mStart+mDataLength) ) mGet = mStart+mDataLength;

		return mDataLength;
	}

	public void log(String format, Object...args){
		Log.d(logTag,String.format(format, args));
	}

	public void log(String format){
		Log.d(logTag,format);
	}

	/**
	 * always reports the buffers as different
     */
    public boolean equals(PKBuffer otherBuffer) {
        // This overloads equals rather than overriding Object.equals, so collections never call
        // it.
        return false;
    }
}
