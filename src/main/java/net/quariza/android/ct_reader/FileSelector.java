/*
 * Shows a full-screen dialog for browsing the file system and picking one file. The constructor
 * reads the start directory, sort order and date pattern from the caller's Bundle, wires the list,
 * path bar, parent icon and six sort buttons, then lists the start directory. refresh gathers
 * readable folders and matching files, sorts each group, puts folders first and hands them to
 * SelectorAdapter, which builds the rows. Each refresh writes the shown directory and sort order
 * back into the same Bundle. Tapping a folder refreshes into it; tapping a file tells the listener
 * and closes the dialog.
 */
package net.quariza.android.ct_reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class FileSelector {
    /* Sort options */
    public static final int SORT_NAME_ASC = 0;
    /**
     * These numbers are stored under "sort_by" in the bundle; a value outside 0 to 5 reaches the
     * default case in do_the_sort.
     */
    public static final int SORT_NAME_DESC = 1;
    public static final int SORT_SIZE_ASC = 2;
    public static final int SORT_SIZE_DESC = 3;
    public static final int SORT_MTIME_ASC = 4;
    public static final int SORT_MTIME_DESC = 5;

    /**
     * Entry name that getChosenFile resolves to the parent directory and getView labels "Parent".
     */
    private static final String PARENT_DIR = "..";

    private final Activity activity;
    private Dialog dialog;
    private ListView list;
    private TextView fileselector_path;
    /**
     * Built from the bundle's "date_format" pattern and used for every file row's modification
     * time.
     */
    private SimpleDateFormat date_format;

    /*
     * Caller's settings; the current directory and sort order are written
     * back here on every refresh.
     */
    private Bundle bundle = null;

    /* Defines how the files will be sorted in the selector. */
    private int sort_by = SORT_NAME_ASC;

    /**
     * Directory currently shown; set only by refresh and read by the path bar, parent icon and
     * sort buttons.
     */
    private File currentPath;
    private FileSelectedListener fileListener;

    /**
     * Lower-cased suffix that files must end with; null lets every readable file through, and
     * folders are never filtered by it.
     */
    private String extension = null;

    public interface FileSelectedListener {
        void fileSelected( File file );
    }

    /**
     * Throws IllegalArgumentException when bundle is null or lacks "current_directory" or
     * "date_format". A missing "sort_by" is written into the bundle as SORT_NAME_ASC, and because
     * that happens before the date_format check, a rejected bundle may already have gained it.
     */
    public FileSelector( Activity activity, Bundle bundle ) {
        this.activity = activity;

        this.bundle = bundle;

        if ( bundle == null )
            throw new IllegalArgumentException( "bundle is null" );

        if ( ! bundle.containsKey( "current_directory" ) )
            throw new IllegalArgumentException( "bundle parameter 'current_directory' is missing" );

        // If the key maps to null, the File constructor throws NullPointerException.
        currentPath = new File( bundle.getString( "current_directory" ) );

        if ( ! bundle.containsKey( "sort_by" ) ) {
            bundle.putInt( "sort_by", SORT_NAME_ASC );
        } else {
            sort_by = bundle.getInt( "sort_by" );
        }

        if ( ! bundle.containsKey( "date_format" ) )
            throw new IllegalArgumentException( "bundle parameter 'date_format' is missing" );
        date_format = new SimpleDateFormat( bundle.getString( "date_format" ) );

        dialog = new Dialog( activity );
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );

        final View dialogView = ( (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ).inflate( R.layout.fileselector_dialog, null );

        /* ------------------------------------------------------------- */
        list = (ListView)dialogView.findViewById( R.id.fileselector_list );
        // The tapped entry is resolved by name against currentPath, so a folder is opened in
        // place, while a file goes to the listener, if one is set, and the dialog closes.
        list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int which, long id ) {
                File item = (File)list.getItemAtPosition( which );
                File chosenFile = getChosenFile( item.getName() );

                if ( chosenFile.isDirectory() ) {
                    refresh( chosenFile );
                } else {
                    if ( fileListener != null )
                        fileListener.fileSelected( chosenFile );
                    dialog.dismiss();
                }
            }
        } );

        /* ------------------------------------------------------------- */
        fileselector_path = (TextView)dialogView.findViewById( R.id.fileselector_path );
        // Goes up one level; at the file-system root getParentFile returns null and the tap does
        // nothing.
        fileselector_path.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                File parent = currentPath.getParentFile();
                if ( parent != null ) refresh( parent );
            }
        } );

        /* ------------------------------------------------------------- */
        ImageView fileselector_parent_icon = (ImageView)dialogView.findViewById( R.id.fileselector_parent_icon );
        // Same action as tapping the path text.
        fileselector_parent_icon.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                File parent = currentPath.getParentFile();
                if ( parent != null ) refresh( parent );
            }
        } );

        /* ------------------------------------------------------------- */
        RadioButton sort_name_asc = (RadioButton)dialogView.findViewById( R.id.fileselector_sort_name_asc );
        // Only the button matching the restored order starts checked; each button sets sort_by and
        // lists the same directory again, which also saves the new order to the bundle.
        if ( sort_by == SORT_NAME_ASC ) sort_name_asc.setChecked( true );
        sort_name_asc.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                sort_by = SORT_NAME_ASC;
                refresh( currentPath );
            }
        } );

        /* ------------------------------------------------------------- */
        RadioButton sort_name_desc = (RadioButton)dialogView.findViewById( R.id.fileselector_sort_name_desc );
        if ( sort_by == SORT_NAME_DESC ) sort_name_desc.setChecked( true );
        sort_name_desc.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                sort_by = SORT_NAME_DESC;
                refresh( currentPath );
            }
        } );

        /* ------------------------------------------------------------- */
        RadioButton sort_size_asc = (RadioButton)dialogView.findViewById( R.id.fileselector_sort_size_asc );
        if ( sort_by == SORT_SIZE_ASC ) sort_size_asc.setChecked( true );
        sort_size_asc.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                sort_by = SORT_SIZE_ASC;
                refresh( currentPath );
            }
        } );

        /* ------------------------------------------------------------- */
        RadioButton sort_size_desc = (RadioButton)dialogView.findViewById( R.id.fileselector_sort_size_desc );
        if ( sort_by == SORT_SIZE_DESC ) sort_size_desc.setChecked( true );
        sort_size_desc.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                sort_by = SORT_SIZE_DESC;
                refresh( currentPath );
            }
        } );

        /* ------------------------------------------------------------- */
        RadioButton sort_mtime_asc = (RadioButton)dialogView.findViewById( R.id.fileselector_sort_mtime_asc );
        if ( sort_by == SORT_MTIME_ASC ) sort_mtime_asc.setChecked( true );
        sort_mtime_asc.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                sort_by = SORT_MTIME_ASC;
                refresh( currentPath );
            }
        } );

        /* ------------------------------------------------------------- */
        RadioButton sort_mtime_desc = (RadioButton)dialogView.findViewById( R.id.fileselector_sort_mtime_desc );
        if ( sort_by == SORT_MTIME_DESC ) sort_mtime_desc.setChecked( true );
        sort_mtime_desc.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                sort_by = SORT_MTIME_DESC;
                refresh( currentPath );
            }
        } );

        /* ------------------------------------------------------------- */
        dialog.setContentView( dialogView );
        // The first listing happens here, so an extension or listener set after construction only
        // applies from the next refresh or tap.
        dialog.getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        refresh( currentPath );
    }

    /**
     * Matching in refresh is a lower-case endsWith, so "TXT" and "txt" act the same, and without a
     * dot "txt" would also match a name such as "notatxt".
     */
    public void setExtension( String extension ) {
        this.extension = ( extension == null ) ? null : extension.toLowerCase();
    }

    /**
     * Returns this so the call can be chained with showDialog.
     */
    public FileSelector setFileListener( FileSelectedListener fileListener ) {
        this.fileListener = fileListener;
        return this;
    }

    public void showDialog() {
        dialog.show();
    }

    /**
     * Stays in a unit until the size reaches ten of the next one. With base_2, 5000 gives "5000
     * bytes", 20480 gives "20.0 kB" and 20971520 gives "20.0 MB"; 0 gives "0 bytes". The GB bound
     * uses 10L because ten times 1024 cubed overflows an int.
     */
    private String smart_size( long size, boolean base_2 ) {
        int base = base_2 ? 1024 : 1000;

        if ( size < 10 * base )
            return ( size == 1 ) ? "1 byte" : String.format( "%d bytes", size );

        if ( size < 10 * base * base )
            return String.format( "%.1f kB", (float) size / base );

        if ( size < 10L * base * base * base )
            return String.format( "%.1f MB", (float) size / base / base);

        return String.format( "%.1f GB", (float) size / base / base / base );
    }

    /**
     * Sort, filter and display the files for the given path.
     */
    private void refresh( File path ) {
        // currentPath moves even when path does not exist; the old list and path text then stay on
        // screen.
        currentPath = path;
        if ( path.exists() ) {
            // The bundle always holds the last listed directory and sort order.
            bundle.putString( "current_directory", path.getAbsolutePath() );
            bundle.putInt( "sort_by", sort_by );

            // listFiles returns null when path is not a listable directory, so both arrays are
            // null-checked below.
            File[] dirs = path.listFiles( new FileFilter() {
                @Override
                public boolean accept( File file ) {
                    return ( file.isDirectory() && file.canRead() );
                }
            } );

            File[] files = path.listFiles( new FileFilter() {
                @Override
                public boolean accept( File file ) {
                    if ( file.isDirectory() ) return false;
                    if ( !file.canRead() ) return false;
                    if ( extension == null ) return true;
                    return file.getName().toLowerCase().endsWith( extension );
                }
            } );

            // How many items total in the combined list
            int size = ( dirs == null ? 0 : dirs.length ) + ( files == null ? 0 : files.length );

            // Sized exactly for both groups; for example, 3 folders and 5 files give 8 slots.
            File[] contents = new File[ size ];
            int i = 0;
            if ( dirs != null ) {

                /* Directories are sized by their number of entries. */
                if ( sort_by == SORT_SIZE_ASC ) {
                    // Each comparison lists both directories again; equal entry counts get no name
                    // tie-break, and because object sorting is stable, tied folders keep listFiles
                    // order.
                    Arrays.sort( dirs, new Comparator<File>() {
                        @Override
                        public int compare( File arg0, File arg1 ) {
                            Integer size0 = new Integer( arg0.list().length );
                            Integer size1 = new Integer( arg1.list().length );
                            return size0.compareTo( size1 );
                        }
                    } );
                } else if ( sort_by == SORT_SIZE_DESC ) {
                    Arrays.sort( dirs, new Comparator<File>() {
                        @Override
                        public int compare( File arg0, File arg1 ) {
                            Integer size0 = new Integer( arg0.list().length );
                            Integer size1 = new Integer( arg1.list().length );
                            return size1.compareTo( size0 );
                        }
                    } );
                } else {
                    // Name and time orders use the same comparators as files.
                    do_the_sort( dirs );
                }

                // Folders fill contents from index 0 and files follow from where i stops, so
                // folders always appear above files whatever the order.
                for ( File file : dirs ) {
                    contents[ i++ ] = file;
                }
            }

            if ( files != null ) {
                do_the_sort( files );
                for ( File file : files ) {
                    contents[ i++ ] = file;
                }
            }

            fileselector_path.setText( currentPath.getPath() );

            SelectorAdapter adapter = new SelectorAdapter( activity, contents );
            list.setAdapter( adapter );
        }
    }

    /**
     * Sorts in place by sort_by. Name orders compare lower-cased names, so "b.txt" and "B.txt" tie
     * and keep their order. Size and time orders fall back to the lower-cased name in ascending
     * order on a tie. A null array is left alone.
     */
    private void do_the_sort( File[] files ) {
        if ( files == null ) return;

        switch ( sort_by ) {

            case SORT_NAME_DESC:
                Arrays.sort( files, new Comparator<File>() {
                    @Override
                    public int compare( File arg0, File arg1 ) {
                        // Operands are swapped to get descending order.
                        return arg1.getName().toLowerCase().compareTo( arg0.getName().toLowerCase() );
                    }
                } );
                break;

            case SORT_NAME_ASC:
                Arrays.sort( files, new Comparator<File>() {
                    @Override
                    public int compare( File arg0, File arg1 ) {
                        return arg0.getName().toLowerCase().compareTo( arg1.getName().toLowerCase() );
                    }
                } );
                break;

            case SORT_SIZE_ASC:
                Arrays.sort( files, new Comparator<File>() {
                    @Override
                    public int compare( File arg0, File arg1 ) {
                        Long size0 = new Long( arg0.length() );
                        Long size1 = new Long( arg1.length() );
                        int result = size0.compareTo( size1 );

                        if ( result == 0 )
                            result = arg0.getName().toLowerCase().compareTo( arg1.getName().toLowerCase() );

                        return result;
                    }
                } );
                break;

            case SORT_SIZE_DESC:
                Arrays.sort( files, new Comparator<File>() {
                    @Override
                    public int compare( File arg0, File arg1 ) {
                        Long size0 = new Long( arg0.length() );
                        Long size1 = new Long( arg1.length() );
                        // Only the size key is reversed; ties still fall back to ascending name,
                        // so two 10-byte files "a" and "b" list as a then b.
                        int result = size1.compareTo( size0 );

                        if ( result == 0 )
                            result = arg0.getName().toLowerCase().compareTo( arg1.getName().toLowerCase() );

                        return result;
                    }
                } );
                break;

            case SORT_MTIME_ASC:
                Arrays.sort( files, new Comparator<File>() {
                    @Override
                    public int compare( File arg0, File arg1 ) {
                        Long mtime0 = new Long( arg0.lastModified() );
                        Long mtime1 = new Long( arg1.lastModified() );
                        int result = mtime0.compareTo( mtime1 );

                        if ( result == 0 )
                            result = arg0.getName().toLowerCase().compareTo( arg1.getName().toLowerCase() );

                        return result;
                    }
                } );
                break;

            case SORT_MTIME_DESC:
                Arrays.sort( files, new Comparator<File>() {
                    @Override
                    public int compare( File arg0, File arg1 ) {
                        Long mtime0 = new Long( arg0.lastModified() );
                        Long mtime1 = new Long( arg1.lastModified() );
                        // As with size, only the time key is reversed; ties list by ascending
                        // name.
                        int result = mtime1.compareTo( mtime0 );

                        if ( result == 0 )
                            result = arg0.getName().toLowerCase().compareTo( arg1.getName().toLowerCase() );

                        return result;
                    }
                } );
                break;

            // Reached for any sort_by outside 0 to 5; File's natural order compares whole
            // pathnames.
            default:
                Arrays.sort( files );

        }
    }

    /*
     * Handle the .. gracefully
     */
    private File getChosenFile( String fileChosen ) {
        // ".." maps to currentPath's parent, which is null at the root; any other name becomes a
        // child of currentPath.
        if ( fileChosen.equals( PARENT_DIR ) ) {
            return currentPath.getParentFile();
        } else {
            return new File( currentPath, fileChosen );
        }
    }

    /**
     * Passing resource 0 works only because getView inflates fileselector_item itself and never
     * calls the ArrayAdapter version.
     */
    public class SelectorAdapter extends ArrayAdapter<File> {
        public SelectorAdapter( Context context, File[] files ) {
            super( context, 0, files );
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            // Rows are recycled, so each branch below sets name, size, mtime and icon to overwrite
            // what the old row showed.
            if ( convertView == null) {
                convertView = LayoutInflater.from( getContext() ).inflate( R.layout.fileselector_item, parent, false );
            }

            File fileItem = getItem( position );

            TextView name = (TextView) convertView.findViewById( R.id.fileselector_name );
            TextView size = (TextView) convertView.findViewById( R.id.fileselector_size );
            TextView mtime = (TextView) convertView.findViewById( R.id.fileselector_mtime );

            Drawable d = null;
            name.setText( fileItem.getName() );

            /* Pick the icon from the file name's extension. */
            ImageView image = (ImageView) convertView.findViewById( R.id.fileselector_icon );

            if ( fileItem.isDirectory() ) {
                if ( fileItem.getName().equals( PARENT_DIR ) ) {
                    d = ContextCompat.getDrawable( getContext(), R.mipmap.directory_parent_black );
                    name.setText( "Parent" );
                    size.setText( "" );
                } else {
                    d = ContextCompat.getDrawable( getContext(), R.mipmap.directory_closed_black );

                    // This counts every entry, including unreadable ones and files the extension
                    // filter hides, so the number can exceed what opening the folder shows.
                    File[] contents = fileItem.listFiles();
                    if ( contents.length == 1) {
                        size.setText( "1 item" );
                    } else {
                        size.setText( String.format( "%d items", contents.length ) );
                    }
                }
                mtime.setText( "" );

            } else {

                // Icon matching is case-sensitive, unlike the extension filter, so "A.ZIP" gets
                // the unknown icon.
                if ( fileItem.getName().endsWith( ".zip" ) ) {
                    d = ContextCompat.getDrawable( getContext(), R.mipmap.file_zip_black );
                } else if ( fileItem.getName().endsWith( ".txt" ) ) {
                    d = ContextCompat.getDrawable(getContext(), R.mipmap.file_text_black);
                } else {
                    d = ContextCompat.getDrawable(getContext(), R.mipmap.file_unknown_black);
                }
                // Always uses 1024-based units, so 20480 bytes shows as "20.0 kB".
                size.setText( smart_size( fileItem.length(), true ) );

                Date date = new Date( fileItem.lastModified() );
                mtime.setText( date_format.format( date ) );
            }

            image.setImageDrawable( d );
            return convertView;
        }
    }
}
