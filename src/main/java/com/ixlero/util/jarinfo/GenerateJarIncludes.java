/*
 * Reads an Eclipse project's .classpath XML and the workspace's JDT preference files to list the
 * project's jar paths, then writes them as a semicolon-joined classpath string and a
 * newline-separated deployment list. getClasspath first calls getVariables, which scans the
 * preference files under the workspace for classpath variable definitions, and then resolves each
 * var entry through that map and each lib entry as a plain path. The workspace defaults to the
 * parent of the working directory unless setWorkspace is called before getClasspath. main parses
 * the options, runs the scan, applies the exclusion regexes only to the deployment list, and exits
 * with a nonzero code on any failure.
 */
package com.ixlero.util.jarinfo;

import com.ixlero.util.main.GetOpt;
import com.ixlero.util.main.SimpleLog4jConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This class generates two files from Eclipse project data: one contains the classpath for this Eclipse project
 * and the other contains the same jar files in a list.
 */
public class GenerateJarIncludes {
	private static final Logger logger = Logger.getLogger(GenerateJarIncludes.class);

	public static final String DEFAULT_FILENAME = ".classpath";

	public static final String DEFAULT_WORKSPACE = "..";
	
	/**
	 * Workspace-relative paths of the preference files searched, in this order; any that do not
	 * exist are skipped.
	 */
	private List<String> prefFiles;
	
	/**
	 * Directory holding the .classpath file and base for relative lib paths; when null, File(dir,
	 * name) resolves name against the working directory.
	 */
	private File dir;
	
	private String fileName = DEFAULT_FILENAME;
	
	private File workspace;
	
	public GenerateJarIncludes() {
		this.prefFiles = new ArrayList<String>();
		this.prefFiles.add(".metadata/.plugins/org.eclipse.jdt.core/prefs.ini");
		this.prefFiles.add(".metadata/.plugins/org.eclipse.core.runtime/.settings/org.eclipse.jdt.core.prefs");
		this.prefFiles.add(".metadata/.plugins/org.eclipse.jdt.core/pref_store.ini");
	}
	
	/**
	 * Returns one File per var or lib entry in document order; a missing .classpath yields an
	 * empty list rather than an error, while malformed XML or other read failures are wrapped in
	 * Exception.
	 */
	public List<File> getClasspath()
	throws Exception {
		List<File> classpathElements = new ArrayList<File>();
		
		if (this.workspace == null) {
			this.workspace = new File(DEFAULT_WORKSPACE);
		}
				
		// Variables are loaded before the XML so var entries can be resolved in the single pass
		// below.
		Map<String, String> variables = getVariables();
		
	    Document document = null;
	    File inFile = null;
	    inFile = new File(this.dir, this.fileName);
	    SAXBuilder sax = new SAXBuilder();
	    // FileNotFoundException is caught before IOException, its superclass; it leaves document
	    // null, so the method returns the empty list.
	    try {
	    	document = sax.build(inFile);
	    } catch (FileNotFoundException e) {
	    	logger.debug("Unable to open Eclipse classpath file [" + inFile.getAbsolutePath() + "]");
	    	
	    } catch (JDOMException ex) {
	    	throw new Exception("XML parsing of " + inFile.getAbsolutePath() + ": " + ex, ex);
	    } catch (IOException ex) {
	    	throw new Exception("XML parsing of " + inFile.getAbsolutePath() + ": " + ex, ex);
	    }
	    if (document == null) {
	      return classpathElements;
	    }
	
	    Element root = document.getRootElement();
	    Collection children = root.getChildren("classpathentry");
	
	    if (children != null) {
	      Iterator i = children.iterator();
	      while (i.hasNext()) {
	        Element element = (Element) i.next();
	        // Each classpathentry is expected to carry both kind and path attributes; only var and
	        // lib kinds contribute, every other kind is skipped.
	        Attribute kind = element.getAttribute("kind");
	        Attribute path = element.getAttribute("path");
	        String location = null;
	        if (kind.getValue().equals("var")) {
	          String name = path.getValue();
	          // The path is the variable's name, optionally followed by a path inside it.
	          int slash = name.indexOf('/');
	          // Example: path LIBS/ext/a.jar gives slash 4 and looks up LIBS; with LIBS mapped to
	          // C:/libs, /ext/a.jar is appended to give C:/libs/ext/a.jar, while a bare LIBS maps
	          // to C:/libs itself.
	          location = variables.get(slash == -1 ? name : name.substring(0, slash));
	          if (location != null) {
	        	  location += slash == -1 ? "" : name.substring(slash);
	        	  logger.debug("Adding " + location + ", (" + name + ")");
	          } else {
	        	  //
	        	  // This doesn't map to anything.
	        	  logger.debug("Unable to map variable [" + name + "]");
	        	  continue;
	          }
	        } else if (kind.getValue().equals("lib")) {
	            location = path.getValue();
	            logger.debug("Adding " + location);
	          } else {
	        	  logger.debug("Skipping entry of type: [" + kind.getValue() + "]");
	        	  continue;
	          }
	        
	        File file = new File(location);
	        // Absolute locations, such as resolved variable values, are kept as is; relative ones
	        // are taken against dir.
	        if (!file.isAbsolute()) {
	          file = new File(this.dir, location);
	        }
	        classpathElements.add(file);
	      }
	    }
	    
	    return classpathElements;
	}

	/**
	 * Builds a name-to-path map from every line containing classpathVariable in each existing
	 * preference file; absent files are skipped, and a read or close failure aborts with
	 * Exception.
	 */
	private Map<String, String> getVariables() 
	throws Exception 
	{
		Map<String, String> vars = new HashMap<String, String>();
	    File prefs = null;

	    for (Iterator<String> i = this.prefFiles.iterator(); i.hasNext();) {
	    	prefs = new File(this.workspace, i.next());
	      logger.debug("Checking " + prefs.toString());
	      if (!prefs.exists()) {
	        continue;
	      }
	      BufferedReader in = null;
	      try {
	        in = new BufferedReader(new FileReader(prefs));
	      } catch (FileNotFoundException ex) {
	    	  logger.debug("Unable to find Eclipse preferences file at [" + prefs.getAbsolutePath() + "]");
	        continue;
	      }
	      try {
	        String line = null;

	        //
	        // This is how variable values are saved by Eclipse.
	        Pattern valRegex = Pattern.compile("/?(\\w).?:(.+)"); 
	        
	        while ((line = in.readLine()) != null) {
	          int index = line.indexOf("classpathVariable");
	          if (index >= 0) {
	            String slice = line.substring(index);
	            String[] chunks = slice.split("=");
	            // A line whose value itself contains '=' splits into more than two chunks and is
	            // ignored.
	            if (chunks.length == 2) {
	              String name = chunks[0].substring(chunks[0].lastIndexOf(".") + 1);
	              String value = null;
	              
	              // Example: slice classpathVariable.LIBS=/C:/libs gives name LIBS (the text after
	              // the last dot), and the regex takes C and /libs, storing C:/libs; a value such
	              // as /home/libs does not match and is stored unchanged.
	              Matcher valMatcher = valRegex.matcher(chunks[1]);
	              if (valMatcher.matches()) {
	            	  //
	            	  // Drop the leading slash and the character between the drive letter and the colon.
	            	  value = valMatcher.group(1) + ":" + valMatcher.group(2);
	              } else {
	            	  value = chunks[1];
	              }
	              // put replaces any earlier value, so a later preference file overrides an
	              // earlier one for the same variable name.
	              vars.put(name, value);
	            }
	          }
	        }
	      } catch (IOException ex) {
	        throw new Exception("Reading " + prefs.getAbsolutePath() + ": " + ex, ex);
	      } finally {
	        if (in != null) {
	          try {
	            in.close();
	          } catch (IOException ex) {
	            throw new Exception("Closing " + prefs.getAbsolutePath() + ": " + ex, ex);
	          }
	        }
	      }
	    }
	    
	    return vars;
	}

	/**
	 * Takes effect only if called before getClasspath; otherwise getClasspath fills in the default
	 * workspace itself.
	 */
	public void setWorkspace(File workspace) {
		this.workspace = workspace;
	}

	/**
	 * Exit codes: 1 after printing usage for -?, 2 when the classpath scan fails, 3 when an output
	 * file cannot be written.
	 */
	public static void main(String[] args) {
		SimpleLog4jConfig.doIt();
		
		File classpath = new File("classpath.string");
		File deployment = new File("deployment.list");
		File workspace = null;
		List<Pattern> deploymentExcludes = new ArrayList<Pattern>();
		
		// Options: -c classpath output file, -d deployment list file, -e exclusion regex
		// (repeatable), -w workspace; each letter followed by a colon takes an argument.
		GetOpt go = new GetOpt(args, "?c:d:e:w:");

		int ch = -1;
		boolean bUsagePrint = false;

		while ((ch = go.getopt()) != -1) {
			if ((char) ch == '?') {
				bUsagePrint = true;
				continue;
			} else if ((char) ch == 'c') {
				classpath = new File(go.optArgGet());
				continue;
			} else if ((char) ch == 'd') {
				deployment = new File(go.optArgGet());
				continue;
			} else if ((char) ch == 'e') {
				deploymentExcludes.add(Pattern.compile(go.optArgGet()));
				continue;
			} else if ((char) ch == 'w') {
				workspace = new File(go.optArgGet());
			}
		}

		String usage = "java [-Dlog4j.configuration=<url of log4j config>] gov.ed.fsa.ant.GnerateJarInc\n"
				+ "\t[-c <classpath output file (default 'classpath.string')>] [-d <deployment list output file (default 'deployment list' >]\n"
				+ "\t[-w<workspace location (default parent of working directory>] [-e<deployment exclusion regex> ...]\n\n"
				+ "This class generates two files from Eclipse project data: one contains the classpath for this Eclipse project\n"
				+ "and the other contains the same jar files in a list.\n";

		if (bUsagePrint) {
			logger.error(usage);
			System.exit(1);
		}
		
		GenerateJarIncludes gen = new GenerateJarIncludes();
		if (workspace != null) {
			gen.setWorkspace(workspace);
		}
		
		List<File> classpathElements;
		try {
			classpathElements = gen.getClasspath();
		} catch (Exception ex) {
			logger.error(ex);
			System.exit(2);
			// The return after System.exit lets the compiler treat classpathElements as definitely
			// assigned below.
			return;
		}
		
		StringBuilder classpathString = new StringBuilder();
		StringBuilder deploymentString = new StringBuilder();
		for (File classpathElement : classpathElements) {
			// Every element, excluded or not, is followed by a semicolon, so the string ends with
			// a trailing ';'.
			classpathString.append(classpathElement.toString()).append(";");
			
			boolean exclude = false;
			//
			// Does this element match any excludes?
			// Excluded elements are still added to the classpath string.
			for (Pattern pattern:deploymentExcludes) {
				// matches() requires the regex to cover the whole path string, so an exclusion
				// must be written like .*test.* rather than test.
				if (pattern.matcher(classpathElement.toString()).matches()) {
					exclude = true;
					break;
				}
			}
			if (!exclude) {
				deploymentString.append(classpathElement.toString()).append("\n");
			} else {
				logger.debug("Deployment list will exclude " + classpathElement);
			}
		}
		
		writeToFile(classpath, classpathString);
		writeToFile(deployment, deploymentString);
		
		logger.info("done");
	}

	/**
	 * Overwrites the file with the given text; an open, write or close failure logs and exits with
	 * code 3 instead of returning an error.
	 */
	private static void writeToFile(File file, StringBuilder contents) {
		BufferedWriter out;
		try {
			out = new BufferedWriter(new FileWriter(file));
		} catch (IOException ex) {
			logger.error("Opening classpath file " + file.getAbsolutePath() + ": " + ex);
			System.exit(3);
			return;
		}
		try {
			out.write(contents.toString());
		} catch (IOException ex) {
			logger.error("Closing classpath file " + file.getAbsolutePath() + ": " + ex);
			System.exit(3);
			return;
		} finally {
			try {
				out.close();
			} catch (IOException ex) {
				logger.error("Closing classpath file " + file.getAbsolutePath() + ": " + ex);
				System.exit(3);
				return;
			}
		}
		logger.info("Wrote file " + file.getAbsolutePath() + " ok");
	}

}
