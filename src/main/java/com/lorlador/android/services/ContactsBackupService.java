package com.lorlador.android.services;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lorlador.android.utils.LogUtil;

/**
 * IntentService that reads all visible contacts and logs their data fields.
 */

public class ContactsBackupService extends IntentService {

	public ContactsBackupService() {
		// The class name is used as the worker thread name.
		super(ContactsBackupService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Every intent triggers a full pass, whatever its action or extras.
		writeContactsToLocalFile();
	}
	
	/**
	 * Reads every visible contact and logs each non-blob data column.
	 */
	private void writeContactsToLocalFile(){
		
		//pull contacts from the database
		String WHERE_CLAUSE = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1";
		  
		//Get the IDs of all visible contacts
		Cursor contactIDCursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] {ContactsContract.Contacts._ID},
				WHERE_CLAUSE,
				null,
				ContactsContract.Contacts.DISPLAY_NAME);
		// Only contacts in a visible group are included, sorted by display name.
		LogUtil.d("ContactsBackup", "There are " + contactIDCursor.getCount() + " visible contacts");
		
		// Iterate through all contacts & log their data rows.
		while(contactIDCursor.moveToNext()){
			long contactID = contactIDCursor.getLong(0);
			// Builds the contact's data directory, so for ID 42 this is the contact URI with
			// "/42/data" appended.
			Uri addrEntity = Uri.withAppendedPath(ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, contactID),
					ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
			// A null projection returns every column, so the column count is read for each row.
			Cursor dataCur = this.getContentResolver().query(addrEntity, null, null, null, null);
			// Extract info for each field of interest, each column corresponds to a field
			
			while(dataCur.moveToNext()){
				int columnCount = dataCur.getColumnCount();
				
				for (int i  =0 ; i < columnCount; i++){
					// Blob columns, such as photos, are skipped because getString cannot read
					// them.
					if(dataCur.getType(i)!=Cursor.FIELD_TYPE_BLOB){
						String key = dataCur.getColumnName(i);
						String value = dataCur.getString(i);
						LogUtil.d("ContactsBackup", "[" + key + ": " + value + "]");
				}}
			}
			// Each per-contact cursor is closed before the next contact is queried.
			dataCur.close();
		}
		contactIDCursor.close();
		
	}

}
