package nexus.externaldata;

import nexus.data.BuildSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The external data sources of one project, kept under its directory: gene expression data and
 * miRNA data, read against the current build.
 */
public class ExternalDataSources {

    private final List<ExternalDataSource> sources;

    public ExternalDataSources(File projectDirectory) {
        BuildSource build = BuildSource.getCurrentInstance();
        List<ExternalDataSource> list = new ArrayList<ExternalDataSource>();
        list.add(new GeneExpressionData(projectDirectory, build));
        list.add(new MirnaFileType(projectDirectory, build));
        this.sources = Collections.unmodifiableList(list);
    }

    public List<ExternalDataSource> getSources() {
        return sources;
    }

    /**
     * The source whose tab title is name, or null.
     */
    public ExternalDataSource getSource(String name) {
        for (ExternalDataSource source : sources) {
            if (source.getTabTitle().equals(name))
                return source;
        }
        return null;
    }
}
