package au.net.i4m.androidapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import au.net.i4m.androidapp.utils.DialogUtils;
import au.net.i4m.androidapp.utils.ListView1Adapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class displays the list of downloaded update files.
*/
public class ShowUpdateFilesActivity extends BaseActivity implements ListView1Adapter.customBtnListener {
    private static boolean logging = false; //use 'if (logging)' to enable per-statement test logging
    /**
     * Row of the last Options tap, used by both unzip and delete to pick the file name from
     * listOfLine1Text.
     */
    private int rowNumOfBtnClicked ;
    private String localUpdatesDirectoryName = "updates";
    private String activeUpdateDirectoryName = "activeUpdate";
    //the following lists will be used by the cutom adapter that displays a list using a custom listview_layout:
    private List<String> listOfLine1Text = new ArrayList<>();
    private List<String> listOfLine2Text = new ArrayList<>();
    private List<Integer> listOfImage1 = new ArrayList<>();
    private List<Integer> listOfImage2 = new ArrayList<>();
    /**
     * Created with this activity as its context by loadListView.
     */
    private ListView1Adapter adapter;
    /**
     * Row index that the adapter highlights; -1 means no row is highlighted.
     */
    private int activeRowId = -1;  //-1 = no active row
//##########################################################################################################
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_update_files);
        rowNumOfBtnClicked = 0;
//Home (top right)...............................................................................
        findViewById(R.id.sufHomeBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
//Download............................................................................
        findViewById(R.id.sufDownloadBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent startIntent = new Intent(getApplicationContext(), DownloadActivity.class);
                startActivity(startIntent);
            }
        });
//Checks....................................................................................
        findViewById(R.id.sufChecksBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showChecksOverlay();
            }
        });
//Help............................................................................
        findViewById(R.id.sufHelpBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                helpDialog();
            }
        });
//Custom listview:
        //Build 2 lists of text (line 1 and line 2 of each row) and 2 lists of images (left and right icon of each row):
        buildLists();
        //Assign adapter to ListView:
        loadListView();
    }
//##########################################################################################################
    @Override
    protected void onResume(){
        super.onResume();
        // Once the adapter exists the lists are rebuilt so that files downloaded while another
        // screen was open appear on return.
        if(adapter != null) {
            buildLists();  //get files list
            adapter.setActivePosition(activeRowId);
            adapter.notifyDataSetChanged(); // refresh ListView with the latest List data
        }
    }
//##########################################################################################################
    @Override public void onClickListView1Line2Btn (int position) {
        //On clicking Options, show the file options overlay:
        rowNumOfBtnClicked = position ;
        showFileOptionsOverlay();
    }
//##########################################################################################################
    private void showFileOptionsOverlay() {
        try {
            final View overlay = findViewById(R.id.sufFileOptionsMenu);
            overlay.setVisibility(View.VISIBLE);
            // A tap on the dimmed area outside the menu buttons hides the overlay; the listeners
            // are set again each time the overlay is shown, replacing the previous ones.
            overlay.setOnClickListener(new View.OnClickListener() {//turn off if clicking outside menu:
                public void onClick(View view) {
                    overlay.setVisibility(View.GONE);
                }
            });
            findViewById(R.id.sufOptionsMenuSendBtn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The chosen update is unpacked before the start-update overlay appears, so
                    // activeUpdate already holds its files when the bootloader screen is opened;
                    // a package that fails to unpack gets no start-update overlay.
                    boolean unzipped = unzipActiveFile();
                    overlay.setVisibility(View.GONE);
                    if (unzipped) {
                        showStartUpdateOverlay();
                    }
                }
            });
            findViewById(R.id.sufOptionsMenuDeleteBtn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    overlay.setVisibility(View.GONE);
                    deleteFileDialog();
                }
            });
        } catch (Exception e) {
            if(logging) { Log.d("console", "error at showFileOptionsOverlay", e); }
        }
    }
//##########################################################################################################
    private void showStartUpdateOverlay() {
        try {
            final View overlay = findViewById(R.id.sufStartUpdateMenu);
            overlay.setVisibility(View.VISIBLE);
            overlay.setOnClickListener(new View.OnClickListener() {//turn off if clicking outside menu:
                public void onClick(View view) {
                    overlay.setVisibility(View.GONE);
                }
            });
            findViewById(R.id.sufStartUpdateMenuWifiBtn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Opens the system Wi-Fi settings panel as a floating sheet; Settings.Panel
                    // needs Android 10 (API 29) or later.
                    Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                    startActivity(panelIntent);
                }
            });
            findViewById(R.id.sufStartUpdateMenuStartBtn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    overlay.setVisibility(View.GONE);
                    // This screen is finished after starting the bootloader step, so Back does not
                    // return to the file list.
                    Intent startIntent = new Intent(getApplicationContext(), EnterBootloaderActivity.class);
                    startActivity(startIntent);
                    finish();
                }
            });
        } catch (Exception e) {
            if(logging) { Log.d("console", "error at showStartUpdateOverlay", e); }
        }
    }
//##########################################################################################################
    private void buildLists() {
        try {
            // The four lists are shared with the adapter, so they are cleared and refilled in
            // place rather than replaced; new list objects would leave the adapter showing stale
            // data.
            listOfLine1Text.clear();
            listOfLine2Text.clear();
            listOfImage1.clear();
            listOfImage2.clear();
            // Rebuilding resets the active row because positions may now point at different files,
            // for example after a delete.
            activeRowId = -1;
            //First get a list of files from local storage:........
            File updatesDir = new File(this.getFilesDir(), localUpdatesDirectoryName);
            if( updatesDir.exists() ) {
                // listFiles() returns null if the path is not a readable directory; the resulting
                // exception is caught, leaving the lists empty.
                File[] listOfFiles = updatesDir.listFiles();
                int numOfFiles = listOfFiles.length;
                // All four lists grow together, one entry per file, so index i refers to the same
                // row in each.
                for (int i = 0; i != numOfFiles; i++) {
                    listOfLine1Text.add(listOfFiles[i].getName());
                    listOfLine2Text.add("Options");
                    //gear and options icons:
                    listOfImage1.add(R.drawable.resized_gear);
                    listOfImage2.add(R.drawable.resized_options);
                }
            }
        } catch (Exception e) {
            if(logging) { Log.d("console", "error at buildLists", e); }
        }
    }
//##########################################################################################################
    private void loadListView() {
        try {
            // The adapter holds the same list objects that buildLists refills, which is why the
            // later refreshes need only notifyDataSetChanged.
            adapter = new ListView1Adapter(this, listOfLine1Text, listOfLine2Text, listOfImage1, listOfImage2 );
            adapter.setActivePosition(activeRowId);
            ListView recFilesListView = (ListView)findViewById(R.id.sufPackagesListView);
            recFilesListView.setAdapter(adapter);
            // Options taps on a row come back through onClickListView1Line2Btn with that row's
            // position.
            adapter.setCustomBtnListener(this);
            //Make the clicked row the active row
            recFilesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    activeRowId = position;
                    adapter.setActivePosition(activeRowId);//set new active rownum
                    adapter.notifyDataSetChanged();   //forces list refresh and hence row highlighted with grey is new active row
                }
            });
        } catch (Exception e) {
            if(logging) { Log.d("console", "error at loadListView", e);  }
        }
    }
//##########################################################################################################
    private void deleteFileDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder( this);
            builder.setMessage("OK to delete this update?");
            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    deleteFile();
                }
            });
            // The three nulls leave DialogUtils with its default settings; only the builder is
            // supplied.
            DialogUtils.showDialog( builder, null, null, null );
        } catch (Exception e) {
            if(logging) {  Log.d("console", "error at deleteFileDialog", e); }
        }
    }
//##########################################################################################################
    private boolean unzipActiveFile() {
        try {
//Check for old files in the activeUpdate directory (and delete):
            File destDir = new File(this.getFilesDir(), activeUpdateDirectoryName);
            // The activeUpdate directory is emptied before each unzip so that files from an
            // earlier update never mix with the newly chosen one.
            if( destDir.exists() ) {
                String[] oldFiles = destDir.list() ;
                // Only plain files are removed; delete() on a non-empty subdirectory fails and
                // leaves it in place, and a failed delete is not reported.
                for(int i = 0; i != oldFiles.length; i++) {
                    new File(destDir, oldFiles[i]).delete();
                }
            } else {
                destDir.mkdir();
            }
//Setup for new files:
            String inputFileName = listOfLine1Text.get(rowNumOfBtnClicked);
            String inputFilePath = new File(this.getFilesDir(), localUpdatesDirectoryName).toString();
            File inputFile = new File(inputFilePath + "/" + inputFileName);
            byte[] buffer = new byte[1024];
            // Any failure, such as a corrupt zip or a missing file, jumps to the catch, which tells
            // the user and returns false; the streams are left unclosed and the directory partly
            // filled.
            ZipInputStream zis = new ZipInputStream(new FileInputStream(inputFile));
            ZipEntry zipEntry = zis.getNextEntry();
            while( zipEntry != null){
                if( !zipEntry.isDirectory()) {
                    String fileName = zipEntry.getName(); //e.g. "mySystem01.bin"
                    String pathAndName = destDir.toString() + "/" + fileName;
                    //skip entries whose path leads outside the destination directory:
                    if (new File(pathAndName).getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                        new File(pathAndName).getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(pathAndName);
                        int len;
                        // Reads stop at the end of the current entry, so each output file receives
                        // only that entry's bytes, copied through the 1024-byte buffer.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                        fos.close();
                    }
                }
                zis.closeEntry();
                zipEntry = zis.getNextEntry();
            }
            zis.close();
            return true;
        } catch (Exception e) {
            if(logging) {  Log.d("console", "error at unzipActiveFile", e); }
            AlertDialog.Builder builder = new AlertDialog.Builder( this);
            builder.setMessage("\nThis update package has a problem\n\nDelete this update and try again\n");
            DialogUtils.showDialog( builder, null, null, null );
            return false;
        }
    }
//##########################################################################################################
    private void deleteFile() {
        try {
            String fileName = listOfLine1Text.get(rowNumOfBtnClicked);  //list row1 displays name of file
            String path = new File(this.getFilesDir(), localUpdatesDirectoryName).toString();
            // Deleting uses the name shown on the row; the list is then rebuilt from disk, so the
            // row disappears only if the delete succeeded.
            File file = new File( path + "/" + fileName);
            file.delete();
            buildLists(); //get files list
            adapter.setActivePosition(activeRowId);
            adapter.notifyDataSetChanged(); // refresh ListView with the latest List data
        } catch (Exception e) {
            if(logging) { Log.d("console", "error at deleteFile", e);  }
        }
    }
    private void showChecksOverlay() {
        try {
            final View overlay = findViewById(R.id.sufChecksMenu);
            overlay.setVisibility(View.VISIBLE);
            overlay.setOnClickListener(new View.OnClickListener() {
                //turn off if clicking outside menu:
                public void onClick(View view) {
                    overlay.setVisibility(View.GONE);
                }
            });
            findViewById(R.id.sufChecksMenuWifiBtn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                    startActivity(panelIntent);
                }
            });
            findViewById(R.id.sufChecksMenuStartBtn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    overlay.setVisibility(View.GONE);
                    Intent startIntent = new Intent(getApplicationContext(), CheckHardwareActivity.class);
                    startActivity(startIntent);
                    finish();
                }
            });
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at showChecksOverlay", e);
            }
        }
    }

    private void helpDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder( this);
            builder.setMessage("Tap Download to fetch updates from the cloud\n\nSelect an update in this list, then tap Options\n\nTap Checks to see if this machine is Wifi Update Ready\n(Some machines cannot be updated over Wifi)");
            // A width of 1200 makes room for the longer help text.
            DialogUtils.showDialog( builder, null, 1200, null );
        } catch (Exception e) {
            if(logging) { Log.d("console", "error at helpDialog", e);  }
        }
    }
}
