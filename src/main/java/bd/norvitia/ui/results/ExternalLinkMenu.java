/*
 * Builds a popup menu of links into external databases for one item's identifiers. Each database
 * name maps to a DatabaseLink that holds a base URL and an optional rule for rewriting an
 * identifier before it is appended. createPopupMenu matches the caller's name-to-identifier map
 * against the known databases and makes one item per identifier. It puts an optional copy action
 * first. Choosing an item opens the base URL plus the converted identifier in the browser.
 */
package bd.norvitia.ui.results;

import app.ui.BrowserLauncher;
import app.util.TextUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ExternalLinkMenu {

    private static final String EC_NAME = "EC";
    private static final String EC_URL = "http://expasy.org/cgi-bin/nicezyme.pl?";

    private static final String REFSEQ_TRANSCRIPT_NAME = "RefSeq Transcript ID";
    private static final String CTD_URL =
            "http://ctd.mdibl.org/detail.go;jsessionid=6103976D879E7ED11B98BCF74848E11C?type=seq&acc=";

    private static final String UNIGENE_NAME = "UniGene ID";
    private static final String UNIGENE_URL =
            "http://www.ncbi.nlm.nih.gov/UniGene/clust.cgi?ORG=Hs&MAXEST=999999&CID=";

    private static final String REFSEQ_PROTEIN_NAME = "RefSeq Protein ID";
    private static final String HOWDY_URL =
            "http://howdy.jst.go.jp/HOWDYCL//HOWDY.pl?Cls=PRefSeq&Key=UKEY&Val=";

    private static final String ENTREZ_GENE_NAME = "Entrez Gene";
    private static final String ENTREZ_GENE_URL =
            "http://www.ncbi.nlm.nih.gov/sites/entrez?db=gene&cmd=Retrieve&dopt=Graphics&list_uids=";
    
    private static final String OMIM_NAME = "OMIM";
    private static final String OMIM_URL = "http://www.genome.jp/dbget-bin/www_bget?omim+";

    private static final String SWISSPROT_NAME = "SwissProt";
    private static final String SWISSPROT_URL = "http://expasy.org/uniprot/";

    private static final String ENSEMBL_NAME = "Ensembl";
    private static final String ENSEMBL_URL = "http://www.treefam.org/cgi-bin/TFseq.pl?id=";

    /**
     * Keys are compared ignoring case, so names that differ only in case share one entry. Menu
     * items come out in case-insensitive alphabetical order of database name.
     */
    private TreeMap<String, DatabaseLink> databases =
            new TreeMap<String, DatabaseLink>(String.CASE_INSENSITIVE_ORDER);

    public ExternalLinkMenu() {
        databases.put(EC_NAME, new DatabaseLink(EC_NAME, EC_URL) {
            @Override
            protected String convertId(String identifier) {
                return stripPrefix(identifier, "EC:");
            }
        });
        databases.put(REFSEQ_TRANSCRIPT_NAME, new DatabaseLink(REFSEQ_TRANSCRIPT_NAME,
                CTD_URL));
        databases.put(UNIGENE_NAME, new DatabaseLink(UNIGENE_NAME, UNIGENE_URL) {
            @Override
            protected String convertId(String identifier) {
                return stripPrefix(identifier, "Hs.");
            }
        });

        databases.put(REFSEQ_PROTEIN_NAME, new DatabaseLink(REFSEQ_PROTEIN_NAME, HOWDY_URL) {
            @Override
            protected String convertId(String identifier) {
                return cutBefore(identifier, ".");
            }
        });

        databases.put(ENTREZ_GENE_NAME, new DatabaseLink(ENTREZ_GENE_NAME, ENTREZ_GENE_URL));
        databases.put(OMIM_NAME, new DatabaseLink(OMIM_NAME, OMIM_URL));
        databases.put(SWISSPROT_NAME, new DatabaseLink(SWISSPROT_NAME, SWISSPROT_URL));
        databases.put(ENSEMBL_NAME, new DatabaseLink(ENSEMBL_NAME, ENSEMBL_URL));
    }

    /**
     * Loads the external linking URL configuration from the given properties.
     *
     * @param props The link definitions, keyed by database name
     */
    public ExternalLinkMenu(Properties props) {
        // Each property name becomes a database and its value is parsed by DatabaseLink. The
        // built-in entries are not added here, so only the configured databases appear.
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            String definition = props.getProperty(name);

            databases.put(name, new DatabaseLink(name, definition));
        }
    }

    /**
     * Returns the map's live key view, not a copy.
     */
    public Set<String> getDatabaseNames() {
        return databases.keySet();
    }

    /**
     * Returns null when links is null, or when no known database has a non-empty identifier and
     * copyAction is null, so callers must check before showing it. Lookups use the exact key case
     * in links: {"OMIM" -> "123, 456"} with no copy action gives two OMIM items.
     */
    public JPopupMenu createPopupMenu(Map<String, String> links, Action copyAction) {
        JPopupMenu menu = null;
        ArrayList<JMenuItem> items = new ArrayList<JMenuItem>();
        Set<String> linkNames = databases.keySet();

        if (links != null) {
            for (String name : linkNames) {
                String identifier = links.get(name);

                if (identifier != null && identifier.length() > 0) {
                    items.addAll(databases.get(name).buildMenuItems(identifier));
                }
            }

            // A separator is added only when the copy action and at least one link item are both
            // present.
            if (items.size() > 0 || copyAction != null) {
                menu = new JPopupMenu();

                if (copyAction != null) {
                    menu.add(copyAction);

                    if (items.size() > 0) {
                        menu.addSeparator();
                    }
                }

                for (JMenuItem item : items) {
                    menu.add(item);
                }
            }
        }

        return menu;
    }

    /**
     * Pairs a display name with a base URL and an optional identifier-rewriting pattern; it also
     * builds the menu items that open it.
     */
    private static class DatabaseLink {
        private String name;
        private String url;
        private String pattern;

        public DatabaseLink(String name, String definition) {
            this.name = name;

            // A definition may start with "(pattern)" followed by the URL
            if (definition.startsWith("(")) {
                // "(>.)base" gives the pattern ">." and the URL "base". With no closing
                // parenthesis, the pattern stays null and a fixed fallback URL replaces the
                // definition.
                int index = definition.indexOf(')');

                if (index != -1) {
                    this.pattern = definition.substring(1, index);
                    this.url = definition.substring(index + 1);
                } else {
                    this.url = "www.google.com";
                }
            } else {
                this.url = definition;
            }
        }

        private void openLink(String identifier) {
            // The converted identifier is appended directly, with no encoding.
            BrowserLauncher.openUrl(url + convertId(identifier));
        }

        /**
         * A pattern starting with "<" strips the rest as a leading prefix. One starting with ">"
         * keeps only the text before the first occurrence of the rest, so ">." turns "NM_1.2" into
         * "NM_1". Any other pattern leaves the identifier unchanged.
         */
        protected String convertId(String identifier) {
            if (pattern == null) {
                return identifier;
            }

            if (pattern.startsWith("<")) {
                return stripPrefix(identifier, pattern.substring(1));
            }

            if (pattern.startsWith(">")) {
                return cutBefore(identifier, pattern.substring(1));
            }

            return identifier;
        }

        /**
         * Returns s unchanged when it is null or lacks the prefix.
         */
        protected String stripPrefix(String s, String prefix) {
            if (s != null && s.startsWith(prefix)) {
                return s.substring(prefix.length());
            }

            return s;
        }

        /**
         * s must be non-null. It is returned whole when the terminator is absent.
         */
        protected String cutBefore(String s, String terminator) {
            int index = s.indexOf(terminator);

            if (index != -1) {
                return s.substring(0, index);
            }

            return s;
        }

        /**
         * Strings shorter than the prefix are returned unchanged instead of failing in substring.
         */
        protected String stripPrefixIgnoreCase(String s, String prefix) {
            if (s == null || s.length() < prefix.length()) {
                return s;
            }

            String substring = s.substring(0, prefix.length());

            if (prefix.equalsIgnoreCase(substring)) {
                return s.substring(prefix.length());
            }

            return s;
        }

        /**
         * Makes one item per separated part, trimmed and labelled "name = id". Each listener
         * captures its own id.
         */
        private ArrayList<JMenuItem> buildMenuItems(String identifier) {
            ArrayList<JMenuItem> items = new ArrayList<JMenuItem>();

            if (identifier != null && identifier.length() > 0) {
                final String[] ids =
                        TextUtil.split(identifier, (char) 44);

                for (String s : ids) {
                    final String id = s.trim();
                    JMenuItem item = new JMenuItem(name + " = " + id);
                    item.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent event) {
                            openLink(id);
                        }
                    });
                    items.add(item);
                }
            }

            return items;
        }
    }
}
