/*
 * Counts how many of a fixed set of elements carry each tag, then groups the tags by that count.
 * Scoring a subset counts its tags the same way. For each distinct population count, it fetches
 * one probability array from ContingencyTests, which every tag with that count reuses, indexed by
 * how often the tag occurs in the subset.
 */
package app.math;

import app.util.MapUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TagScorer<Element, Tag> {
    private Map<Element, Set<Tag>> tagsByElement;
    private Map<Integer, Set<Tag>> tagsByFrequency;
    private int tagCount;
    int elementCount;

    public TagScorer(Map<Element, Set<Tag>> tagsByElement) {
        this(tagsByElement, tagsByElement.keySet());
    }
    
    /**
     * Tag frequencies come only from the given elements, which may be fewer than the map's keys.
     * elementCount is the number of those elements and serves as the population size in score.
     */
    public TagScorer(Map<Element,Set<Tag>> tagsByElement, Set<Element> elements) {
        this.tagsByElement = tagsByElement;
        Map<Tag,Integer> frequencies = countTags(elements);
        this.tagCount = frequencies.size();
        this.elementCount = elements.size();
        this.tagsByFrequency = MapUtils.invertToSets(frequencies);
    }
    
    public int getTagCount() {
        return tagCount;
    }

    public static class Score {
        public final double score;
        public final int frequency;
        public final int occurrences;
        private Score(double score, int frequency, int occurrences) {
            this.score = score;
            this.frequency = frequency;
            this.occurrences = occurrences;
        }
    }
    
    /**
     * Scores each tag by the hypergeometric survival probability of its
     * occurrences in the collection, given its frequency among all elements.
     */
    public Map<Tag, Score> score(Set<Element> collection) {
        int populationSize = this.elementCount;
        int sampleSize = collection.size();
        Map<Tag,Integer> sampleFrequencies = countTags(collection);

        // A capacity of 1.6 times the tag count exceeds tagCount divided by the default 0.75 load
        // factor, so the map never has to grow.
        Map<Tag, Score> scores = new HashMap<Tag, Score>((int)Math.round(1.6*tagCount));
        for (Map.Entry<Integer, Set<Tag>> e : tagsByFrequency.entrySet()) {
            int popFrequency = e.getKey();
            double[] biprobs =
                    ContingencyTests.hypergeometricSurvival(populationSize, sampleSize, popFrequency);
            for (Tag tag : e.getValue()) {
                Integer samFrequency = sampleFrequencies.get(tag);
                // Only tags counted at construction get a score. A tag absent from the collection
                // reads index 0, and tags in the collection that were unseen at construction get
                // no entry.
                int sampleOccurrences = (samFrequency == null ? 0 : samFrequency);
                double prob = biprobs[sampleOccurrences];
                scores.put(tag, new Score(prob, popFrequency, sampleOccurrences));
            }
        }
        return scores;
    }

    /**
     * Computes the term frequency for each tag in a given
     * collection. 
     */
    private Map<Tag, Integer> countTags(Set<Element> collection) {
        // Each element adds one to each of its tags, and elements with no tag set are skipped, so
        // each count is the number of elements carrying that tag.
        Map<Tag, Integer> sampleFrequencies = new HashMap<Tag, Integer>(100);
        for (Element element : collection) {
            Set<Tag> tags = tagsByElement.get(element);
            if (tags != null) {
                for (Tag tag : tags) {
                    if (sampleFrequencies.containsKey(tag))
                        sampleFrequencies.put(tag, sampleFrequencies.get(tag) + 1);
                    else
                        sampleFrequencies.put(tag, 1);
                }
            }
        }
        return sampleFrequencies;
    }
}
