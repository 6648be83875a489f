package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAObjectUtil;

public class
        SDICreditCard
        implements
        Serializable
{
    
    private static final long serialVersionUID = 3799171354716215431L;
    
    /*
     * Class Variables
     */
    
    public static final String SDICREDITCARD = "sdicreditcard";
    public static final String ID = "_id";
    public static final String SDIID = "sdiid";
    public static final String TYPE = "type";
    public static final String LAST4DIGITS = "last4digits";
    public static final String CARDHOLDERNAME = "cardholdername";
    public static final String EXPIRYDATE = "expirydate";
    public static final String IS_DEFAULT = "is_default";
    
    /*
     * Member Variables
     */
    
    private long _id;
    /**
     * -1 marks a card not yet given a remote service id. update() matches such a card on its local
     * _id instead of this value.
     */
    private long sdiId = -1;
    private String type = "";
    private String cardHolderName = "";
    private String last4digits = "";
    private String expiryDate = "";
    private boolean mIsDefault;
    
    /*
     * Member Functions : Accessors
     */
    
    public long get_id()
    {
        return this._id;
    }
    
    /**
     * @return the sdiId
     */
    public long getSdiId()
    {
        return this.sdiId;
    }
    
    /**
     * @return the type
     */
    public String getType()
    {
        return this.type;
    }
    
    /**
     * @return the cardHolderName
     */
    public String getCardHolderName()
    {
        return this.cardHolderName;
    }
    
    /**
     * @return the last4digits
     */
    public String getLast4digits()
    {
        return this.last4digits;
    }
    
    /**
     * @return the expiryDate
     */
    public String getExpiryDate()
    {
        return this.expiryDate;
    }
    
    /**
     * @return Whether this card is the user's default card
     */
    public boolean isDefault()
    {
        return this.mIsDefault;
    }
    
    /**
     * @param pId
     *            id to set
     */
    public void set_id(long pId)
    {
        this._id = pId;
    }
    
    /**
     * @param pId
     *            the remote service id
     */
    public void setSdiId(long pId)
    {
        this.sdiId = pId;
    }
    
    /**
     * @param pType
     *            the type to set
     */
    public void setType(String pType)
    {
        this.type = pType;
    }
    
    /**
     * @param pCardHolderName
     *            the cardHolderName to set
     */
    public void setCardHolderName(String pCardHolderName)
    {
        this.cardHolderName = pCardHolderName;
    }
    
    /**
     * @param pLast4digits
     *            the last4digits to set
     */
    public void setLast4digits(String pLast4digits)
    {
        this.last4digits = pLast4digits;
    }
    
    /**
     * @param pExpiryDate
     *            the expiryDate to set
     */
    public void setExpiryDate(String pExpiryDate)
    {
        this.expiryDate = pExpiryDate;
    }
    
    /**
     * The database uses an integer field to represent a boolean.
     * 
     * @param pIsDefault
     *            An integer that represents a boolean.
     */
    public void setIsDefault(int pIsDefault)
    {
        // Only the value 1 counts as true; 0, 2 or any other integer read from the column leaves
        // the card marked as not default.
        this.mIsDefault = pIsDefault == 1;
    }
    
    /*
     * Member Functions : Definitions
     */
    
    public static Cursor getCards(SQLiteDatabase pDb)
    {
        // Returns null, not an empty cursor, when the database is closed. Callers must check for
        // null before using the result.
        if (pDb.isOpen())
        {
            String theQuery = "SELECT *  FROM " + SDICREDITCARD;
            
            return pDb.rawQuery(theQuery, null);
        }
        
        return null;
    }
    
    /**
     * Grab all the cards for a user.
     */
    public static List<SDICreditCard> getCardsList(SQLiteDatabase pDb)
    {
        Cursor theCursor = getCards(pDb);
        
        return convertCursorToList(pDb, theCursor);
    }
    
    /**
     * Always returns a list and never null: a null cursor or an empty result gives an empty list.
     * The cursor is closed here even if a row fails to load, so callers must not reuse it
     * afterwards. The database argument is not read.
     */
    public static List<SDICreditCard> convertCursorToList(SQLiteDatabase pDb, Cursor theCursor)
    {
        List<SDICreditCard> theCards = new ArrayList<SDICreditCard>();
        if (theCursor != null)
        {
            try
            {
                if (theCursor.getCount() != 0)
                {
                    while (theCursor.moveToNext())
                    {
                        SDICreditCard theCard = SDICreditCard.loadFrom(theCursor);
                        theCards.add(theCard);
                    }
                }
            }
            finally
            {
                if (!theCursor.isClosed())
                {
                    theCursor.close();
                }
            }
        }
        return theCards;
    }
    
    /**
     * Retrieve the most recently created credit card from the database
     * 
     * @return Most recent SDICreditCard
     */
    public static SDICreditCard getMostRecentCard(SQLiteDatabase pDb)
    {
        if (pDb.isOpen())
        {
            Cursor theCursor = null;
            try
            {
                // The newest card is the one with the highest autoincrement _id, so this relies on
                // ID staying AUTOINCREMENT in the table definition.
                String theSql = "SELECT * FROM " + SDICREDITCARD + " ORDER BY " + ID + " DESC LIMIT 1";
                theCursor = pDb.rawQuery(theSql, null);
                if (theCursor.moveToFirst())
                {
                    SDICreditCard theResponse = loadFrom(theCursor);
                    
                    return theResponse;
                }
            }
            finally
            {
                if (theCursor != null && !theCursor.isClosed())
                {
                    theCursor.close();
                }
            }
        }
        
        return null;
    }
    
    /**
     * Grab the default credit card for the user. If there isn't one, any stored card is returned.
     * 
     * @return SDICreditCard that is the user's default card, or null if there are no cards
     */
    public static SDICreditCard getDefaultCard(SQLiteDatabase pDb)
    {
        if (pDb.isOpen())
        {
            Cursor theCursor = null;
            try
            {
                // Sorting on the flag in descending order puts a row with is_default = 1 first. If
                // no card is flagged, whichever row SQLite returns first among the 0 rows is used,
                // so the fallback card is not chosen by any fixed rule.
                String theSql = "SELECT * FROM " + SDICREDITCARD + " ORDER BY " + IS_DEFAULT + " DESC LIMIT 1";
                theCursor = pDb.rawQuery(theSql, null);
                if (theCursor.moveToFirst())
                {
                    SDICreditCard theResponse = loadFrom(theCursor);
                    
                    return theResponse;
                }
            }
            finally
            {
                if (theCursor != null && !theCursor.isClosed())
                {
                    theCursor.close();
                }
            }
        }
        
        return null;
    }
    
    /**
     * Reads the current row without moving the cursor; the caller must position it first. Every
     * column constant must exist in the result, so a query that selects fewer columns than "SELECT
     * *" does will not load correctly.
     */
    public static SDICreditCard loadFrom(Cursor theCursor)
    {
        SDICreditCard theCard = new SDICreditCard();
        theCard.set_id(theCursor.getLong(theCursor.getColumnIndex(ID)));
        theCard.setSdiId(theCursor.getLong(theCursor.getColumnIndex(SDIID)));
        theCard.setCardHolderName(theCursor.getString(theCursor.getColumnIndex(CARDHOLDERNAME)));
        theCard.setExpiryDate(theCursor.getString(theCursor.getColumnIndex(EXPIRYDATE)));
        theCard.setLast4digits(theCursor.getString(theCursor.getColumnIndex(LAST4DIGITS)));
        theCard.setType(theCursor.getString(theCursor.getColumnIndex(TYPE)));
        theCard.setIsDefault(theCursor.getInt(theCursor.getColumnIndex(IS_DEFAULT)));
        
        return theCard;
    }
    
    /**
     * Persist the card data
     * 
     * @return the row id of the inserted card
     */
    public long save(SQLiteDatabase pDb)
    {
        ContentValues theData = new ContentValues();
        theData.put(SDIID, this.getSdiId());
        theData.put(TYPE, this.getType());
        theData.put(LAST4DIGITS, this.getLast4digits());
        theData.put(CARDHOLDERNAME, this.getCardHolderName());
        theData.put(EXPIRYDATE, this.getExpiryDate());
        // The boolean is stored as 1 or 0, which is the integer form setIsDefault expects when the
        // row is read back.
        theData.put(IS_DEFAULT, isDefault());
        
        // SDIID is the null-column hack, so an insert with no values still creates a row. The
        // result is -1 if the insert fails.
        long theRowId = pDb.insert(SDICREDITCARD, SDIID, theData);
        
        return theRowId;
    }
    
    /**
     * Delete everything in the SDICREDITCARD table
     */
    public static void deleteAll(SQLiteDatabase pDb)
    {
        // where-clause = null, where-args = null == delete all
        pDb.delete(SDICREDITCARD, null, null);
    }
    
    /**
     * Update the table with details for this credit card
     */
    public void update(SQLiteDatabase pDb)
    {
        ContentValues theData = new ContentValues();
        theData.put(SDIID, this.getSdiId());
        theData.put(TYPE, this.getType());
        theData.put(LAST4DIGITS, this.getLast4digits());
        theData.put(CARDHOLDERNAME, this.getCardHolderName());
        theData.put(EXPIRYDATE, this.getExpiryDate());
        theData.put(IS_DEFAULT, isDefault());
        
        // Rows are matched on the remote sdiId, not the local _id, and every row sharing this sdiId
        // is overwritten. A card still at the default sdiId of -1 is matched on its local _id.
        boolean theHasSdiId = this.getSdiId() != -1;
        String[] theWhereArgs = {String.valueOf(theHasSdiId ? this.getSdiId() : this.get_id())};
        String theWhereClause = (theHasSdiId ? SDIID : ID) + "=?";
        pDb.update(SDICREDITCARD, theData, theWhereClause, theWhereArgs);
    }
    
    /*
     * Override methods
     */
    
    @Override
    public boolean equals(Object pObj)
    {
        // Neither id field is compared, so two rows holding the same card details are equal even
        // when they have different ids.
        if (!(pObj instanceof SDICreditCard))
        {
            return false;
        }
        
        SDICreditCard theCard = (SDICreditCard) pObj;
        boolean theAreEqual = true;
        theAreEqual = theAreEqual && JSAObjectUtil.equals(theCard.getCardHolderName(), this.cardHolderName);
        theAreEqual = theAreEqual && JSAObjectUtil.equals(theCard.getExpiryDate(), this.expiryDate);
        theAreEqual = theAreEqual && JSAObjectUtil.equals(theCard.getLast4digits(), this.last4digits);
        theAreEqual = theAreEqual && JSAObjectUtil.equals(theCard.getType(), this.type);
        theAreEqual = theAreEqual && JSAObjectUtil.equals(Boolean.valueOf(theCard.isDefault()), Boolean.valueOf(this.mIsDefault));
        
        return theAreEqual;
    }
    
    @Override
    public int hashCode()
    {
        // A constant hash keeps equal objects hashing the same, because equals uses mutable
        // fields. The cost is that hash-based collections of cards degrade to linear lookups.
        return 33;
    }
}
