package com.solrirel.analysis;

import com.solrirel.analysis.activation.remote2.ScaledItem;
import com.solrirel.model.graphic.Connection;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Generated;

public class PathRelation {
    private ILatentVariable source;
    private ILatentVariable target;
    private List<ILatentVariable> intermediaries;
    private Connection mail;

    @Generated
    public ILatentVariable source() { return source; }
    @Generated
    public ILatentVariable target() { return target; }
    @Generated
    public List<ILatentVariable> intermediaries() { return intermediaries; }

    @Override
    public String toString(){
        return String.format("%s to %s over: %s", source.getCaption(), target.getCaption(), intermediaries.stream().map(ScaledItem::getCaption).collect(Collectors.joining(", ")));
    }

    public PathRelation(ILatentVariable source, ILatentVariable target, List<ILatentVariable> intermediaries) {
        this.source = source;
        this.target = target;
        this.intermediaries = intermediaries;
    }

    @Generated
    public PathRelation(ILatentVariable source, ILatentVariable target, List<ILatentVariable> intermediaries, Connection mail) {
        this.source = source;
        this.target = target;
        this.intermediaries = intermediaries;
        this.mail = mail;
    }
    @Generated
    public Connection getConnection() {
        return mail;
    }

}
