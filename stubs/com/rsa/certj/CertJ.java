/*
 * Stand-in for the certificate toolkit's CertJ context: the toolkit is not available, so this
 * replacement holds a single in-memory certificate database.
 */
package com.rsa.certj;

/**
 * The toolkit context that binds services.
 */
public class CertJ
{
	private DatabaseService database = new DatabaseService();

	/**
	 * Creates a context holding one empty in-memory database.
	 */
	public CertJ()
	{
	}

	/**
	 * Returns the service of the given type: 1 is the database service.
	 */
	public Object bindServices(int type) throws CertJException
	{
		if (type != 1)
			throw new CertJException("Unknown service type: "+type);
		return database;
	}
}
