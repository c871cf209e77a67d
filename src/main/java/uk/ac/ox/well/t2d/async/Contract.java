package uk.ac.ox.well.t2d.async;

import java.util.Map;

import org.slf4j.Logger;

/**
 * A unit of work with properties. get looks in the contract, then up its super contracts; put
 * writes on the contract itself.
 */
public interface Contract {
    public Object get(String key);

    public void put(String key, Object value);

    /**
     * The contract this one was made under; a primary contract answers itself.
     */
    public Contract getSuperContract();

    public void addSubContract(Contract c);

    public long getId();

    public Logger getLogger();

    /**
     * Every property as seen from this contract: its super contracts' first, then its own.
     */
    public Map<String, Object> getProperties();
}
