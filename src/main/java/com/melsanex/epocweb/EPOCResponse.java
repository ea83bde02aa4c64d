/*
 * Holds the outcome of one request: status code, body bytes and any error. The setters are
 * protected so that EPOCHttpTask writes them. The status starts at 200 until the task records the
 * real code.
 */
package com.melsanex.epocweb;

public class EPOCResponse {
    protected int statusCode;
    protected byte[] data;
    protected Throwable error;

    EPOCResponse()
    {
        statusCode = 200;
        error = null;
    }

    protected void setStatusCode( int statusCode )
    {
        this.statusCode = statusCode;
    }

    protected void setData( byte[] data )
    {
        this.data = data;
    }

    protected void setError( Throwable error )
    {
        this.error = error;
    }


    public byte[] getData()
    {
        return data;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public Throwable getError()
    {
        return error;
    }

}
