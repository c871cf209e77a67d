/*
 * Holds a contract's own properties in a hash map and resolves lookups by walking up the chain of
 * super contracts until one answers itself, as a primary contract does. Each contract takes its id
 * from a counter shared by every contract in the JVM, and records the sub-contracts added to it.
 */
package uk.ac.ox.well.t2d.async.contracts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.Contract;

public class BasicContract implements Contract {
    /**
     * Shared by all instances, so ids are unique across every kind of contract; the first contract
     * made gets id 1.
     */
    private static final AtomicLong ids = new AtomicLong();

    protected final long id = ids.incrementAndGet();
    protected final Contract superContract;
    protected final Map<String, Object> properties = new HashMap<String, Object>();
    protected final List<Contract> subContracts = new ArrayList<Contract>();
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public BasicContract(Contract parent) {
        superContract = parent;
    }

    public Object get(String key) {
        Object o = properties.get(key);
        // A null value counts as absent, so a key mapped to null here still falls through to the
        // super contract.
        if (null == o && getSuperContract() != this) {
            return getSuperContract().get(key);
        }
        return o;
    }

    public void put(String key, Object value) {
        properties.put(key, value);
    }

    public Contract getSuperContract() {
        return superContract;
    }

    public void addSubContract(Contract c) {
        subContracts.add(c);
    }

    public long getId() {
        return id;
    }

    public Logger getLogger() {
        return logger;
    }

    public Map<String, Object> getProperties() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        if (getSuperContract() != this) {
            m.putAll(getSuperContract().getProperties());
        }
        m.putAll(properties);
        return m;
    }

    public String toString() {
        return getClass().getSimpleName() + "#" + id;
    }
}
