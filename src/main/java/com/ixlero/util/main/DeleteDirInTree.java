package com.ixlero.util.main;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * Walks the tree under -t and deletes every directory named exactly -d, along with its contents.
 */
public class DeleteDirInTree {
	
	/** Logger for this class. */
	private static Logger logger = Logger.getLogger( DeleteDirInTree.class );
	
	private static String dirToDelete = null;
	
	public static void main( final String[] args ) {
		
		SimpleLog4jConfig.doIt();

		String dirTreeTop = null;
		final GetOpt go = new GetOpt(args, "?d:t:");
		int ch = -1;
		boolean bUsagePrint = ( args.length == 0 );

		while (( ch = go.getopt() ) != -1) {
			if ((char) ch == '?') {
				bUsagePrint = true;
			} else if ((char) ch == 'd') {
				dirToDelete = go.optArgGet();
			} else if ((char) ch == 't') {
				dirTreeTop = go.optArgGet();
			}
		}

		// Both -t and -d are required.
		if ( bUsagePrint || dirTreeTop == null || dirToDelete == null)
		{
			logger.info ("Usage: gov.ed.fsa.ita.util.DeleteDirInTree"
				     + " -t<top of directory tree>"
				     + " -d<name of directory to delete>"
				     +"\n\n"
				     + "Goes through a directory tree and deletes all directories that have the specified name,\n"
				     + "along with their contents"
				);
			return;
		}
		
		logger.info( "Starting direcotry delete utility on tree " + dirTreeTop  + ", directory to delete is " + dirToDelete);
		processDir( new File( dirTreeTop ) );
		
		logger.info ("Processing complete");
	}
	
	private static void processDir( final File dir ) {

		logger.info( "Processing directory " + dir.getAbsolutePath() );

		// Get a list of subdirectories of the one passed as argument; a link to a directory is
		// not one, so nothing outside the tree is reached
		File[] dirs = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory() && !Files.isSymbolicLink(pathname.toPath());
			}
		});

		// Not a directory or not readable
		if ( dirs == null ) {
			return;
		}

		// Depth first
		for ( int counter = 0; counter < dirs.length; counter ++ ) {

			//
			// Delete a matching directory, otherwise descend into it
			//
			
			if ( dirs[counter].getName().equals( dirToDelete ) ) {
				deleteDir( dirs[counter] );
			} else {
				
				// Go deeper
				processDir( dirs[counter] );

			}
		}
		
	}
	
	// Deletes the directory along with all of its contents
	private static void deleteDir( final File dir ) {
		// Children are deleted before the directory itself, because File.delete does not remove a
		// non-empty directory. A link is deleted itself, not what it points to. A directory that
		// can't be listed is left.
		File[] files = dir.listFiles();
		for (int counter = 0; files != null && counter < files.length; counter ++) {
			if (files[counter].isDirectory() && !Files.isSymbolicLink(files[counter].toPath())) {
				deleteDir( files[counter] );
			} else {
				logger.info( "Deleting file " + files[counter].getAbsolutePath() );
				files[counter].delete();

			}
		}
		
		logger.info( "Deleting directory " + dir.getAbsolutePath() );
		dir.delete();
	}
}
