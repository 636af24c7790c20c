package com.dratazo.sdk.external;

/**
 * Not a Throwable. It is a result value handed to callbacks or returned, as by remove. It carries
 * a type and optionally the underlying exception.
 */
public class PSCException {

    public enum PSCExceptionType {
        Unknown, // Exception de type inconnu
        NoFolders,
        NotAllowed,
        NoInternetConnection, // Pas de connection internet sur l'appareil
        NoLoggedUser, // Aucun utilisateur
        UnableToCreateFiles,
        FilesCorrupted,
        CanceledByUser,
        InvalidUserOrBadPassword,
        UnableToCreateProjectData, // Impossible de créer la data du projet
        ParsingJSON, // Exception levée lors du parsing JSON
        GeneratingJSON, // Exception levée lors de la création du JSON
        ChannelIsNull, // Channel is NULL
        PublicationsIsNull, // Publications is NULL
        WebServiceFailed
    }

    public PSCExceptionType type;
    public Exception exception;

    public PSCException() {
        // The no-argument form gives type Unknown with no cause.
        this(PSCExceptionType.Unknown);
    }

    public PSCException(PSCExceptionType type) {
        // The exception stays null when only the type is given.
        this(type, null);
    }

    public PSCException(PSCExceptionType type, Exception exception) {
        this.type = type;
        this.exception = exception;
    }

    public Exception getException() {
        return this.exception;
    }

    public PSCExceptionType getType() {
        return this.type;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public void setType(PSCExceptionType type) {
        this.type = type;
    }
}
